package com.talterel.nexora20.reminders

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.plan.PlanApi
import com.talterel.nexora20.ui.plan.PlanStatus
import java.util.concurrent.TimeUnit

/**
 * Hourly check of the plan's remaining days; shows a notification when the
 * trial / plan is ending.
 */
class PlanReminderWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
        // With no access token there is no one to remind. The run succeeds quietly.
        if (token.isBlank()) return Result.success()
        val st = try {
            PlanApi.status(token)
        } catch (e: Exception) {
            Log.w(TAG, "plan check failed", e)
            // Success rather than retry avoids a backoff schedule. The next hourly run checks
            // again.
            return Result.success()       // try again on the next run
        }
        // qualifies() is tested first, so takeDueSlot() never consumes a slot for an account that
        // gets no reminder.
        try {
            // Qualifies: not company-managed and ≤ 7 days left. The day's
            // random slots are persisted in SharedPreferences; each run just
            // asks whether a slot is due now and not yet consumed.
            if (PlanReminder.qualifies(st) && PlanReminder.takeDueSlot(ctx)) {
                notify(ctx, st)
            }
        } catch (e: Exception) {
            // Never fail the periodic work; log and try again next run.
            Log.w(TAG, "plan check failed", e)
            return Result.success()
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "PlanReminder"
        private const val UNIQUE = "nexora_plan_reminder"
        private const val CHANNEL_ID = "plan_reminders"
        const val EXTRA_OPEN_PLAN = "nexora_open_plan"

        /**
         * Schedules the hourly check. KEEP leaves an existing schedule untouched.
         */
        fun enqueue(context: Context) {
            // This runs only while the device is connected, because the status check needs the
            // network. Each run shows at most one reminder.
            val req = PeriodicWorkRequest.Builder(PlanReminderWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // Under KEEP, changes to the interval or constraints have no effect on work that is
            // already scheduled.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        private fun notify(ctx: Context, st: PlanStatus) {
            // Notification channels exist from API 26. Creating the same channel again keeps its
            // existing user settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Plan reminders", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "Your NEXORA trial or plan is ending" }
                )
            }
            // By this point takeDueSlot() has already recorded the showing, so returning here
            // leaves that slot counted as shown.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
            // The fixed request code with UPDATE_CURRENT reuses one PendingIntent and refreshes
            // its extras.
            val open = PendingIntent.getActivity(
                ctx, 7300,
                Intent(ctx, MainActivity::class.java)
                    .putExtra(EXTRA_OPEN_PLAN, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val (title, text) = PlanReminder.message(st)
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setColor(0xFF6D28D9.toInt())
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                // A fixed id means each new reminder replaces the previous one instead of
                // stacking.
                NotificationManagerCompat.from(ctx).notify(730001, n)
            } catch (e: SecurityException) {
                Log.w(TAG, "notify blocked", e)
            }
        }
    }
}
