package com.talterel.nexora20.reminders

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodically fires local todo reminders whose time has passed.
 */
class TodoLocalCatchupWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        return try {
            TodoReminderScheduler.fireOverdueFromPrefs(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "local catch-up failed", e)
            // Any exception hands the run back to WorkManager to retry with backoff, not to fail.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "TodoLocalCatchup"
        private const val UNIQUE = "nexora_todo_local_catchup"
        private const val UNIQUE_ONCE = "nexora_todo_local_catchup_once"

        fun enqueue(context: Context) {
            val app = context.applicationContext
            val wm = WorkManager.getInstance(app)
            // REPLACE runs a catch-up right away on every call. KEEP leaves an existing 15-minute
            // periodic schedule untouched, so repeated calls don't reset its timer.
            wm.enqueueUniqueWork(
                UNIQUE_ONCE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TodoLocalCatchupWorker>().build(),
            )
            wm.enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<TodoLocalCatchupWorker>(15, TimeUnit.MINUTES).build(),
            )
        }
    }
}
