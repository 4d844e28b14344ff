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
import com.talterel.nexora20.ui.update.fetchNewerRelease

import java.util.concurrent.TimeUnit

/**
 * Looks for a newer app release in the background (every few hours, and at once when a push says
 * one was published) and posts a notification once per version. A tap opens the app, whose update
 * gate offers the download.
 */
class AppUpdateNotifyWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /** Every path ends in success; a failed check waits for the next run. */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
        if (token.isNullOrBlank()) return Result.success() // signed out — skip quietly
        // Null when up to date or on any error.
        val rel = fetchNewerRelease(token) ?: return Result.success()
        // A release marked not relevant here is skipped unless it is mandatory.
        if (rel.relevant == false && rel.mandatory != true) return Result.success()
        val code = rel.versionCode ?: return Result.success()
        val prefs = ctx.getSharedPreferences(PREFS, 0)
        if (prefs.getInt(KEY_NOTIFIED, 0) >= code) return Result.success()
        val name = rel.versionName ?: code.toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return Result.success() // not shown yet; a later run announces it once allowed
        notify(
            ctx,
            "NEXORA $name is available",
            if (rel.mandatory == true) "This update is required. Open NEXORA to install it."
            else "Open NEXORA to update.",
        )
        prefs.edit().putInt(KEY_NOTIFIED, code).apply()
        return Result.success()
    }

    companion object {
        private const val TAG = "AppUpdateNotify"
        private const val UNIQUE = "nexora_app_update_notify"
        private const val CHANNEL_ID = "app_updates"
        private const val PREFS = "app_update_notify"
        private const val KEY_NOTIFIED = "notified_code"

        /** Enqueue the periodic check (idempotent — KEEP). */
        fun enqueue(context: Context) {
            val request = PeriodicWorkRequest.Builder(AppUpdateNotifyWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        private fun notify(ctx: Context, title: String, body: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "New NEXORA versions" },
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            val open = PendingIntent.getActivity(
                ctx,
                7200,
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                NotificationManagerCompat.from(ctx).notify(720_000, n)
            } catch (e: SecurityException) {
                Log.w(TAG, "notify blocked", e)
            }
        }
    }
}
