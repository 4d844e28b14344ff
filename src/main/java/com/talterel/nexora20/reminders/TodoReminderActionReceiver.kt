package com.talterel.nexora20.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/** Handles the Done notification action: marks the todo done on the server, then cancels its reminder. */
class TodoReminderActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        val id = intent.getLongExtra("todo_id", -1L)
        // A missing extra reads as -1, so absent or non-positive ids are dropped before any async
        // work.
        if (id <= 0L) return
        // goAsync keeps the broadcast alive after onReceive returns. The finally block must always
        // call finish to release it.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                if (action == "com.talterel.nexora20.TODO_REMINDER_DONE") {
                    callDone(context.applicationContext, id)
                    // Reached only when callDone didn't throw. A null token skips the server call,
                    // but the reminder is still cancelled.
                    TodoReminderScheduler.cancel(context.applicationContext, id)
                }
            } catch (e: Exception) {
                Log.e("TodoReminderAction", "action failed", e)
            } finally {
                try {
                    pending.finish()
                } catch (e: Exception) {
                    Log.w("TodoReminderAction", "goAsync finish", e)
                }
            }
        }
    }

    private suspend fun callDone(appContext: Context, id: Long) {
        val tokenManager = NexoraAppGraph.tokenManager(appContext)
        // Uses the cached token when present, otherwise suspends for the flow's first emitted
        // value.
        val token = tokenManager.peekAccessToken() ?: tokenManager.accessToken.first()
        if (token == null) return
        AuthRepository(RetrofitClient.apiService).markPersonalTodoDone(token, id)
    }
}
