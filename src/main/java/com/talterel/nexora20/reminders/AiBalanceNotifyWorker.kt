/*
 * Periodically fetches the AI balance state from the backend and posts a local notification when
 * it is low or empty. enqueue schedules the work every three hours on a connected network. doWork
 * reads the stored access token, fetches the balance JSON, builds the title and body, calls
 * notify, and only then records the state and date in SharedPreferences. notify creates the
 * channel, checks the runtime permission and posts the notification.
 */
package com.talterel.nexora20.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import com.talterel.nexora20.ui.hop.HopJsonApi
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * Early warning that NEXORA's Google AI balance is running out. Checks
 * /api/v1/admin/ai-balance; silent unless the server says state == "low"
 * or "empty". Shown at most once per state and day. Skipped when nobody
 * is logged in.
 */
class AiBalanceNotifyWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
        if (token.isBlank()) return Result.success() // not logged in → nothing
        return try {
            val d = HopJsonApi.get(token, "/api/v1/admin/ai-balance").asJsonObject
            // A missing or JSON-null state ends the run as success with nothing shown.
            val state = d.get("state")?.takeUnless { it.isJsonNull }?.asString ?: return Result.success()
            if (state != "low" && state != "empty") return Result.success()

            // For example, "low:" followed by today's ISO local date; a change from low to empty
            // on the same day gives a new key, so it notifies again.
            val dayKey = "$state:${LocalDate.now()}"
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The "" default can never equal a dayKey, so the first low or empty reading always
            // notifies.
            if (prefs.getString(KEY_LAST, "") == dayKey) return Result.success()

            val balance = d.get("balance")?.takeUnless { it.isJsonNull }?.asDouble
            val daysLeft = d.get("days_left")?.takeUnless { it.isJsonNull }?.asInt
            val title = if (state == "empty") "AI balance used up"
            else "AI balance low" + (balance?.let { ": ~₹${it.toInt()}" } ?: "")
            val body = if (state == "empty")
                "Google stopped NEXORA's AI. Recharge in Google AI Studio, then note it in Founder Zone."
            else
                "${daysLeft?.let { "About $it days left. " } ?: ""}Recharge in Google AI Studio, then note it in Founder Zone."

            notify(ctx, title, body)
            // The key is stored only after notify returns, so an exception thrown earlier leaves
            // the next run free to try again the same day.
            prefs.edit().putString(KEY_LAST, dayKey).apply()
            Result.success()
        } catch (e: Exception) {
            // Network errors and JSON errors (a non-object response, or a non-numeric balance or
            // days_left) all end up here.
            Log.w(TAG, "ai balance check skipped: ${e.message}")
            Result.success() // a failed check is skipped, never retried
        }
    }

    companion object {
        private const val TAG = "AiBalanceNotify"
        private const val UNIQUE = "nexora_ai_balance_notify"
        private const val PREFS = "ai_balance_notify"
        /**
         * Holds the last "state:date" key that was notified.
         */
        private const val KEY_LAST = "last_state_day"
        private const val CHANNEL_ID = "ai_balance"

        fun enqueue(context: Context) {
            // KEEP leaves an existing schedule under UNIQUE untouched, so calling enqueue again
            // does not reset the three-hour period.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(AiBalanceNotifyWorker::class.java, 3, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .build()
            )
        }

        private fun notify(ctx: Context, title: String, body: String) {
            // Notification channels exist only from API 26; creating one that already has this id
            // keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "AI balance", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "NEXORA's Google AI balance is low (founder only)"
                    }
                )
            }
            // On API 33 and above without POST_NOTIFICATIONS granted, this returns without
            // posting; older versions need no runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. A tap opens MainActivity,
            // and CLEAR_TOP brings an existing instance forward.
            val intent = PendingIntent.getActivity(
                ctx,
                7300,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setColor(0xFFEF9F27.toInt())
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
            try {
                // A fixed id makes a later alert replace the earlier one instead of stacking.
                NotificationManagerCompat.from(ctx).notify(730001, n)
            } catch (e: SecurityException) {
                Log.w(TAG, "notify blocked", e)
            }
        }
    }
}
