package com.talterel.nexora20.reminders

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.repository.AuthRepository

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

/**
 * Polls the API for personal todo due reminders, fires a notification for each
 * one not yet shown for its current reminder datetime, then reschedules the
 * alarm if that datetime is still in the future.
 *
 * Runs:
 *  - Every 15 minutes as a backup safety net (catches anything AlarmManager missed)
 *  - Immediately on app launch via [enqueue]
 */
class TodoDueReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Unlike the mail worker, failures here return retry, so WorkManager backs off and reruns.
     */
    override suspend fun doWork(): Result {
        try {
            val tokenManager = NexoraAppGraph.tokenManager(applicationContext)
            // peekAccessToken() is the synchronous cache; fall back to a one-shot first().
            val token = tokenManager.peekAccessToken()
                ?: tokenManager.accessToken.first()
            if (token == null) return Result.success()

            val resp = AuthRepository(RetrofitClient.apiService).getPersonalTodoDueReminders(token)
            // A non-2xx reply or success=false retries. A null body is treated as an empty list.
            if (!resp.isSuccessful) return Result.retry()
            val body = resp.body()
            if (body != null && !body.success) return Result.retry()

            val todos = body?.data?.todos.orEmpty()
            val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            for (todo in todos) {
                val id = todo.id ?: continue
                val reminderDatetime = todo.reminderDatetime.orEmpty()

                // Skip if we've already shown the notification for this exact datetime
                val prevDatetime = prefs.getString("shown_$id", null)
                if (prevDatetime == reminderDatetime) continue

                // Show the notification
                TodoReminderScheduler.showReminderNotification(
                    applicationContext, id, todo.taskTitle.orEmpty()
                )
                // Mark as shown
                prefs.edit().putString("shown_$id", reminderDatetime).apply()

                // Reschedule if the reminder datetime is still in the future
                val nextMs = TodoReminderScheduler.parseReminderMillis(reminderDatetime)
                // A past or unparsable datetime is not rescheduled.
                if (nextMs != null && nextMs > System.currentTimeMillis()) {
                    TodoReminderScheduler.schedule(
                        applicationContext, id, todo.taskTitle.orEmpty(), nextMs
                    )
                }
            }
            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "due reminder poll failed", e)
            return Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "nexora_todo_due_reminders"
        private const val UNIQUE_ONCE = "nexora_todo_due_reminders_once"
        private const val PREFS = "todo_due_notified"
        private const val TAG = "TodoDueWorker"

        /**
         * Both jobs wait while offline.
         */
        private fun getNetworkConstraints() =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * Enqueues two WorkManager jobs:
         *  - An immediate one-time job so notifications appear as soon as the app opens.
         *  - A 15-minute periodic job as a backup safety net for any missed alarms.
         */
        fun enqueue(context: Context) {
            val app = context.applicationContext
            val wm = WorkManager.getInstance(app)

            // Immediate check on open — fires overdue reminders right away
            wm.enqueueUniqueWork(
                UNIQUE_ONCE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(TodoDueReminderWorker::class.java)
                    .setConstraints(getNetworkConstraints())
                    .build(),
            )

            // 15-minute backup for any that AlarmManager missed
            wm.enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(TodoDueReminderWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(getNetworkConstraints())
                    .build(),
            )
        }
    }
}
