package com.talterel.nexora20.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.PersonalTodo

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exact To-Do reminder scheduler.
 *
 * Uses [AlarmManager.setAlarmClock] when possible and falls back to exact or inexact alarms.
 * Persists every schedule in SharedPreferences so the alarms can be re-registered later.
 */
object TodoReminderScheduler {

    const val CHANNEL_ID = "nexora_todo_reminders"
    const val ACTION_FIRE = "com.talterel.nexora20.TODO_REMINDER_FIRE"
    const val ACTION_DONE = "com.talterel.nexora20.TODO_REMINDER_DONE"
    const val ACTION_SNOOZE = "com.talterel.nexora20.TODO_REMINDER_SNOOZE"
    const val ACTION_OPEN = "com.talterel.nexora20.TODO_REMINDER_OPEN"
    const val EXTRA_TODO_ID = "todo_id"
    const val EXTRA_TODO_TITLE = "todo_title"
    const val EXTRA_SNOOZE_PRESET = "snooze_preset"

    private const val PREFS = "todo_reminder_schedules"
    private const val KEY_JSON = "schedules_json"
    private const val KEY_FIRED = "fired_json"
    private const val TAG = "TodoReminder"

    // ── Permission / OS readiness checks ─────────────────────────────────────

    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        // Before Android 12 no grant is needed. A missing AlarmManager is also reported as
        // allowed.
        val am = context.getSystemService(AlarmManager::class.java) ?: return true
        return am.canScheduleExactAlarms()
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing PowerManager counts as exempt so it does not block reminderPermissionsReady.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun exactAlarmSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${context.packageName}")
        }

    fun batteryOptimizationExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
        }

    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /** True when notification, exact-alarm and battery-whitelist permissions are all granted. */
    fun reminderPermissionsReady(context: Context): Boolean =
        hasNotificationPermission(context) &&
            canScheduleExactAlarms(context) &&
            isIgnoringBatteryOptimizations(context)

    fun appDetailsSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }

    /** True when the device manufacturer or brand is one of the listed aggressive OEMs. */
    fun isAggressiveOem(): Boolean {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language. Matching
        // is by substring on either manufacturer or brand.
        val m = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val b = Build.BRAND.lowercase(Locale.ROOT)
        val keys = listOf(
            "samsung", "vivo", "iqoo", "xiaomi", "redmi", "poco",
            "oppo", "realme", "oneplus", "motorola", "infinix", "tecno"
        )
        return keys.any { m.contains(it) || b.contains(it) }
    }

    /** Deep link to the OEM auto-start / battery manager, falling back to the app details settings. */
    fun oemAutostartIntent(context: Context): Intent {
        val pm = context.packageManager
        val candidates = listOf(
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.oplus.battery", "com.oplus.powermanager.fuelui.PowerControlActivity")
        )
        // Candidates are tried in list order, and the first one that resolves on this device wins.
        for (cn in candidates) {
            val intent = Intent().setComponent(cn)
            if (intent.resolveActivity(pm) != null) return intent
        }
        return appDetailsSettingsIntent(context)
    }

    // ── Channel ──────────────────────────────────────────────────────────────

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8.0. Below that the builder's priority is
        // used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "To-Do Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Personal To-Do reminder alerts"
            enableVibration(true)
            setShowBadge(true)
        }
        // Re-creating an existing channel id does not change its importance once created; only
        // name and description are updated.
        mgr.createNotificationChannel(channel)
    }

    // ── Schedule API ─────────────────────────────────────────────────────────

    fun syncFromTodos(context: Context, todos: List<PersonalTodo>) {
        ensureChannel(context)
        val active = todos.filter { t ->
            t.id != null && t.status != "done" && !t.reminderDatetime.isNullOrBlank()
        }
        val keep = active.mapNotNull { it.id }.toSet()
        val existing = loadSchedules(context)
        // Stored reminders whose id is no longer active are cancelled before the rest are
        // rescheduled.
        existing.keys.forEach { id ->
            if (id !in keep) cancel(context, id)
        }
        active.forEach { todo ->
            val todoId = todo.id ?: return@forEach
            val triggerAt = parseReminderMillis(todo.reminderDatetime) ?: return@forEach
            schedule(context, todoId, todo.taskTitle.orEmpty(), triggerAt)
        }
        TodoLocalCatchupWorker.enqueue(context)
    }

    fun schedule(context: Context, todoId: Long, title: String, triggerAtMillis: Long) {
        ensureChannel(context)
        cancelAlarmOnly(context, todoId)

        val now = System.currentTimeMillis()
        // Triggers up to 5 s in the past still get a real alarm. Anything older is shown at once,
        // but only once per trigger time, so repeated syncs or reschedules do not repeat the
        // notification.
        if (triggerAtMillis <= now - 5_000L) {
            if (!wasFiredFor(context, todoId, triggerAtMillis)) {
                showReminderNotification(context, todoId, title)
                markFired(context, todoId, triggerAtMillis)
            }
            // The overdue entry is still stored so later catch-up and reschedule passes see the
            // same trigger time and stay deduplicated.
            saveSchedule(context, todoId, title, triggerAtMillis)
            return
        }

        // A future trigger starts a fresh fired record. A reminder moved to a new time can then
        // notify again even if the old time had already fired.
        clearFired(context, todoId)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = firePendingIntent(context, todoId, title)
        try {
            val showIntent = PendingIntent.getActivity(
                context,
                ((todoId * 10) + 7).toInt(),
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    action = ACTION_OPEN
                    putExtra(EXTRA_TODO_ID, todoId)
                    putExtra("open_todo_tab", true)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // On Android 12+ setAlarmClock needs exact-alarm permission and throws
            // SecurityException without it, so any failure drops to the exact-or-inexact path
            // below.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), pi)
            Log.i(TAG, "Scheduled alarm-clock reminder todo=$todoId at=$triggerAtMillis")
        } catch (e: Exception) {
            Log.w(TAG, "setAlarmClock failed; falling back", e)
            scheduleExactOrInexact(am, triggerAtMillis, pi)
        }
        saveSchedule(context, todoId, title, triggerAtMillis)
    }

    private fun scheduleExactOrInexact(
        am: AlarmManager,
        triggerAtMillis: Long,
        pi: PendingIntent
    ) {
        try {
            // canScheduleExactAlarms exists only from Android 12. Earlier versions allow exact
            // alarms without a grant.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                am.canScheduleExactAlarms() else true
            if (canExact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            } else {
                Log.w(TAG, "Exact alarms disabled — scheduling inexact reminder")
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            }
        } catch (se: SecurityException) {
            Log.w(TAG, "Exact alarm not permitted; using inexact", se)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        }
    }

    fun cancel(context: Context, todoId: Long) {
        cancelAlarmOnly(context, todoId)
        removeSchedule(context, todoId)
        clearFired(context, todoId)
        // Removes any notification already showing as well as the alarm, the stored entry and the
        // fired record.
        NotificationManagerCompat.from(context).cancel(notificationId(todoId))
    }

    /**
     * AlarmManager alarms do not persist across a reboot, so the stored entries are the source for
     * re-registering them. Entries already in the past take the overdue branch in schedule.
     */
    fun rescheduleAllFromPrefs(context: Context) {
        ensureChannel(context)
        loadSchedules(context).forEach { (todoId, entry) ->
            schedule(context, todoId, entry.title, entry.triggerAt)
        }
        TodoLocalCatchupWorker.enqueue(context)
    }

    /**
     * Shows a notification for every stored reminder whose time has passed
     * and which has not fired yet for that trigger time.
     */
    fun fireOverdueFromPrefs(context: Context) {
        ensureChannel(context)
        val now = System.currentTimeMillis()
        loadSchedules(context).forEach { (todoId, entry) ->
            if (entry.triggerAt <= now && !wasFiredFor(context, todoId, entry.triggerAt)) {
                showReminderNotification(context, todoId, entry.title)
                markFired(context, todoId, entry.triggerAt)
            }
        }
    }

    // ── Notification UI ──────────────────────────────────────────────────────

    fun showReminderNotification(context: Context, todoId: Long, title: String) {
        ensureChannel(context)
        val openIntent = PendingIntent.getActivity(
            context,
            (todoId * 10 + 1).toInt(),
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = ACTION_OPEN
                putExtra(EXTRA_TODO_ID, todoId)
                putExtra("open_todo_tab", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val doneIntent = PendingIntent.getBroadcast(
            context,
            (todoId * 10 + 2).toInt(),
            Intent(context, TodoReminderActionReceiver::class.java).apply {
                action = ACTION_DONE
                putExtra(EXTRA_TODO_ID, todoId)
                putExtra(EXTRA_TODO_TITLE, title)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val snoozeIntent = PendingIntent.getActivity(
            context,
            (todoId * 10 + 3).toInt(),
            Intent(context, TodoSnoozeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(EXTRA_TODO_ID, todoId)
                putExtra(EXTRA_TODO_TITLE, title)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("To-Do Reminder")
            .setContentText(title.ifBlank { "You have a pending To-Do" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(title))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(0, "Done", doneIntent)
            .addAction(0, "Remind Later", snoozeIntent)
            .addAction(0, "Open", openIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        try {
            // From Android 13, posting needs POST_NOTIFICATIONS at runtime. Without it the
            // reminder is skipped silently, and the caller still marks it fired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    Log.w(TAG, "POST_NOTIFICATIONS not granted — skip notify")
                    return
                }
            }
            NotificationManagerCompat.from(context).notify(notificationId(todoId), notification)
            Log.i(TAG, "Notification shown for todo=$todoId")
        } catch (se: SecurityException) {
            Log.w(TAG, "Notification permission missing", se)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    fun parseReminderMillis(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val cleaned = raw.trim()
        return try {
            OffsetDateTime.parse(cleaned).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                Instant.parse(cleaned).toEpochMilli()
            } catch (_: Exception) {
                try {
                    // The last fallback keeps the first 19 characters, i.e. "yyyy-MM-ddTHH:mm:ss".
                    // A space separator becomes 'T'. Any fraction or offset after that is dropped,
                    // and the time is read in the device's default zone.
                    val ldt = LocalDateTime.parse(
                        cleaned.take(19).replace(' ', 'T'),
                        DateTimeFormatter.ISO_LOCAL_DATE_TIME
                    )
                    ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    fun notificationId(todoId: Long): Int =
        (10_000 + (todoId % 50_000)).toInt()

    fun onAlarmFired(context: Context, todoId: Long, title: String) {
        val prefs = loadSchedules(context)[todoId]
        val at = prefs?.triggerAt ?: System.currentTimeMillis()
        showReminderNotification(context, todoId, title)
        // Marks with the stored trigger time rather than now, so the value matches what
        // wasFiredFor checks in fireOverdueFromPrefs and schedule. It falls back to now only when
        // no entry is stored.
        markFired(context, todoId, at)
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun firePendingIntent(context: Context, todoId: Long, title: String): PendingIntent {
        val intent = Intent(context, TodoReminderReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_TODO_ID, todoId)
            putExtra(EXTRA_TODO_TITLE, title)
        }
        return PendingIntent.getBroadcast(
            context,
            todoId.toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun cancelAlarmOnly(context: Context, todoId: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val storedTitle = loadSchedules(context)[todoId]?.title.orEmpty()
        am.cancel(firePendingIntent(context, todoId, storedTitle))
        if (storedTitle.isNotEmpty()) {
            am.cancel(firePendingIntent(context, todoId, ""))
        }
    }

    private data class ScheduleEntry(val title: String, val triggerAt: Long)

    private fun loadSchedules(context: Context): Map<Long, ScheduleEntry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null) ?: return emptyMap()
        /**
         * Any malformed stored JSON yields an empty map instead of an exception. If ids repeat,
         * the later object wins.
         */
        return try {
            val arr = JSONArray(raw)
            buildMap {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    put(
                        o.getLong("id"),
                        ScheduleEntry(
                            title = o.optString("title"),
                            triggerAt = o.getLong("at")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveSchedule(context: Context, todoId: Long, title: String, triggerAt: Long) {
        val map = loadSchedules(context).toMutableMap()
        map[todoId] = ScheduleEntry(title, triggerAt)
        persist(context, map)
    }

    private fun removeSchedule(context: Context, todoId: Long) {
        val map = loadSchedules(context).toMutableMap()
        map.remove(todoId)
        persist(context, map)
    }

    private fun persist(context: Context, map: Map<Long, ScheduleEntry>) {
        val arr = JSONArray()
        map.forEach { (id, entry) ->
            arr.put(
                JSONObject()
                    .put("id", id)
                    .put("title", entry.title)
                    .put("at", entry.triggerAt)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, arr.toString())
            .apply()
    }

    // ── Fired-tracking ───────────────────────────────────────────────────────

    private fun loadFired(context: Context): Map<Long, Long> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FIRED, null) ?: return emptyMap()
        // Same rule as loadSchedules: unreadable data is treated as "nothing fired yet".
        return try {
            val arr = JSONArray(raw)
            buildMap {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    put(o.getLong("id"), o.getLong("at"))
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Fired state is keyed by id and trigger time together. For example, fired (id 5, at T)
     * suppresses T only, and a new T2 for id 5 returns false.
     */
    private fun wasFiredFor(context: Context, todoId: Long, triggerAt: Long): Boolean {
        val firedAt = loadFired(context)[todoId] ?: return false
        return firedAt == triggerAt
    }

    private fun markFired(context: Context, todoId: Long, triggerAt: Long) {
        val map = loadFired(context).toMutableMap()
        map[todoId] = triggerAt
        persistFired(context, map)
    }

    private fun clearFired(context: Context, todoId: Long) {
        val map = loadFired(context).toMutableMap()
        map.remove(todoId)
        persistFired(context, map)
    }

    private fun persistFired(context: Context, map: Map<Long, Long>) {
        val arr = JSONArray()
        map.forEach { (id, at) ->
            arr.put(JSONObject().put("id", id).put("at", at))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FIRED, arr.toString())
            .apply()
    }
}
