package com.talterel.nexora20.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TodoReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != "com.talterel.nexora20.TODO_REMINDER_FIRE") return
        val id = intent.getLongExtra("todo_id", -1L)
        // A missing id extra defaults to -1 and is ignored. A missing title becomes an empty
        // string.
        if (id <= 0L) return
        val title = intent.getStringExtra("todo_title").orEmpty()
        TodoReminderScheduler.onAlarmFired(context.applicationContext, id, title)
    }
}
