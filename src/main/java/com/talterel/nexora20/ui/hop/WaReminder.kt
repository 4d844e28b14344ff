package com.talterel.nexora20.ui.hop

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.talterel.nexora20.MainActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The nightly note to add the day's WhatsApp payments; on/off and the hour are kept in prefs. */
object WaReminder {
    private const val PREFS = "nexora_wa_reminder"
    private const val UNIQUE = "nexora_wa_reminder"
    private const val CHANNEL_ID = "wa_expenses"

    fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)

    /** The saved hour of the day, 21 (9 pm) until one is set. */
    fun hour(ctx: Context): Int = prefs(ctx).getInt("hour", 21)

    /** Stores the choice; on schedules a daily note at [hour], off cancels it. */
    fun set(ctx: Context, on: Boolean, hour: Int = hour(ctx)) {
        prefs(ctx).edit().putBoolean("on", on).putInt("hour", hour).apply()
        val wm = WorkManager.getInstance(ctx.applicationContext)
        if (!on) { wm.cancelUniqueWork(UNIQUE); return }
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        val req = PeriodicWorkRequest.Builder(Note::class.java, 1, TimeUnit.DAYS)
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        // UPDATE moves an existing schedule to the new hour.
        wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Shows the note; a tap opens the app. */
    class Note(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            val ctx = applicationContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "WhatsApp expenses", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return Result.success()
            val open = PendingIntent.getActivity(
                ctx, 7400,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("WhatsApp expenses")
                .setContentText("Add the day's WhatsApp payments")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try { NotificationManagerCompat.from(ctx).notify(740001, n) } catch (_: SecurityException) { }
            return Result.success()
        }
    }
}
