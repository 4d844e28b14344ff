package com.talterel.nexora20.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TodoHomeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodoHomeWidget()
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance is placed, so the worker is enqueued once enabled.
        NexoraHomeWidgetWorker.enqueue(context)
    }
}
