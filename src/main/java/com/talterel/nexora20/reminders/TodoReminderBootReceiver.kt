package com.talterel.nexora20.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talterel.nexora20.widgets.NexoraHomeWidgetWorker

class TodoReminderBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Only boot and package-replaced broadcasts rebuild the alarms from stored prefs and
        // re-enqueue the workers.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        TodoReminderScheduler.rescheduleAllFromPrefs(context.applicationContext)
        TodoLocalCatchupWorker.enqueue(context.applicationContext)
        NexoraHomeWidgetWorker.enqueue(context.applicationContext)
    }
}
