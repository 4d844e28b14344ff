package com.talterel.nexora20.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PjpHomeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PjpHomeWidget()

    /**
     * Runs when the first instance is placed and starts both the immediate and the periodic
     * refresh.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        NexoraHomeWidgetWorker.enqueue(context)
    }
}
