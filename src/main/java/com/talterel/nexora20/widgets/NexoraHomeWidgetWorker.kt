package com.talterel.nexora20.widgets

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Refreshes both home widgets; the same class backs the one-shot and the periodic request.
 */
class NexoraHomeWidgetWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            // A throw from the first update skips the second, and the whole run is retried.
            TodoHomeWidget().updateAll(applicationContext)
            PjpHomeWidget().updateAll(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "widget refresh failed", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "NexoraHomeWidget"
        private const val UNIQUE = "nexora_home_widgets"
        private const val UNIQUE_ONCE = "nexora_home_widgets_once"

        fun enqueue(context: Context) {
            val app = context.applicationContext
            val wm = WorkManager.getInstance(app)

            val once = OneTimeWorkRequestBuilder<NexoraHomeWidgetWorker>()
                .build()
            // REPLACE cancels a still-pending one-shot refresh, so a burst of calls ends in a
            // single run.
            wm.enqueueUniqueWork(UNIQUE_ONCE, ExistingWorkPolicy.REPLACE, once)

            val periodic = PeriodicWorkRequestBuilder<NexoraHomeWidgetWorker>(
                30,
                TimeUnit.MINUTES,
            ).build()
            // KEEP leaves an existing 30-minute schedule as it is, so repeated calls don't restart
            // its period.
            wm.enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                periodic,
            )
        }

        /**
         * Shares UNIQUE_ONCE with enqueue, so it replaces any one-shot queued there and leaves the
         * periodic schedule alone.
         */
        fun refreshNow(context: Context) {
            val app = context.applicationContext
            val once = OneTimeWorkRequestBuilder<NexoraHomeWidgetWorker>().build()
            WorkManager.getInstance(app).enqueueUniqueWork(
                UNIQUE_ONCE,
                ExistingWorkPolicy.REPLACE,
                once,
            )
        }
    }
}
