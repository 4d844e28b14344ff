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

import com.google.gson.JsonParser
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.CompanyBrand

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import com.talterel.nexora20.data.api.RetrofitClient

/**
 * Runs every ~30 min in the background. Looks for new SO-payment mails on the
 * server and posts a notification for each new id/status pair:
 *   • "SO mail needs your answer"  — for mails in "review" status
 *   • "SO mail saved automatically" — for all other statuses
 */
class SoMailNotifyWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Every path ends in success, so WorkManager never backs off or retries this worker. A failed
     * check just waits for the next 30-minute period.
     */
    override suspend fun doWork(): Result {
        CompanyBrand.load(applicationContext)
        val ctx = applicationContext
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
        if (token.isNullOrBlank()) return Result.success() // signed out — skip quietly
        try {
            val url = "${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/so-mail/summary"
            val req = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
            val resp = http.newCall(req).execute()
            // A non-2xx reply ends the run before the seen set or init flag is touched. Returning
            // inside use still closes the response.
            val body = resp.use { if (!it.isSuccessful) return Result.success(); it.body?.string().orEmpty() }
            // If "data" or "items" is missing, the run ends the same way, and nothing counts as
            // seen.
            val items = JsonParser.parseString(body).asJsonObject
                .getAsJsonObject("data")?.getAsJsonArray("items") ?: return Result.success()

            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty().toMutableSet()
            // Keys the server lists in this response.
            val live = mutableSetOf<String>()
            // Stays true until one run gets through to the prefs write. That first run records
            // every current key but posts nothing.
            val first = !prefs.getBoolean(KEY_INIT, false)

            for (el in items) {
                val o = el.asJsonObject
                val id = o["id"]?.asLong ?: continue
                val status = o["status"]?.asString ?: continue
                // Keying on id plus status means one mail notifies again when its status changes,
                // e.g. "12:review" then "12:saved".
                val key = "$id:$status"
                live.add(key)
                if (key in seen) continue
                seen.add(key)
                if (first) continue // first run: don't spam for existing backlog

                // Null fields are dropped, and the rest are joined, e.g. "A · B". If both are
                // absent or empty, the brand label is used instead.
                val who = listOfNotNull(
                    o["distributor_name"]?.takeIf { !it.isJsonNull }?.asString,
                    o["category"]?.takeIf { !it.isJsonNull }?.asString,
                ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { CompanyBrand.label() + " SO mail" }
                if (status == "review") {
                    notify(ctx, id, "SO mail needs your answer", "$who — open Settings → Mail Sync to answer.")
                } else {
                    notify(ctx, id, "SO mail saved automatically", "$who — SOs matched, CD/TDS and due date set.")
                }
            }
            // Caps the stored keys at 400; keys the server still lists are always kept, and only
            // keys no longer listed are cut.
            prefs.edit().putStringSet(KEY_SEEN, seen.sortedBy { it !in live }.take(maxOf(400, live.size)).toSet())
                .putBoolean(KEY_INIT, true).apply()
        } catch (e: Exception) {
            // The seen set is not saved on failure, so the whole batch is reconsidered next run.
            Log.w(TAG, "SO mail check failed", e)
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "SoMailNotify"
        private const val UNIQUE = "nexora_so_mail_notify"
        private const val CHANNEL_ID = "so_mail_updates"
        private const val PREFS = "so_mail_notify"
        private const val KEY_SEEN = "seen"
        private const val KEY_INIT = "init"

        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** Enqueue the periodic check (idempotent — KEEP). */
        fun enqueue(context: Context) {
            // With KEEP, an already-enqueued schedule stays as it is. A new interval or new
            // constraints here do not reach installs that already queued this work.
            val request = PeriodicWorkRequest.Builder(SoMailNotifyWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        private fun notify(ctx: Context, id: Long, title: String, body: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "SO payment mails", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "${CompanyBrand.label()} SO mails read by NEXORA" },
                )
            }
            // Without permission the post is skipped, but the caller still marks the key seen.
            // That mail will not notify later, even after permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            // Every notification shares this request code, so they all reuse one PendingIntent
            // that just opens MainActivity.
            val open = PendingIntent.getActivity(
                ctx,
                7100,
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                // For example, id 1234567 gives 710000 + 34567 = 744567. Ids with the same last
                // five digits replace each other's notification, and so does a status change on
                // one id.
                NotificationManagerCompat.from(ctx).notify((710_000 + (id % 100_000)).toInt(), n)
            } catch (e: SecurityException) {
                Log.w(TAG, "notify blocked", e)
            }
        }
    }
}
