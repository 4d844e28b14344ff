package com.talterel.nexora20.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class TodoHomeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any load failure falls back to a signed-out snapshot with an error message, so the
        // widget still renders.
        val snapshot = runCatching { NexoraWidgetRepository.loadTodoSnapshot(context) }.getOrElse {
            TodoWidgetSnapshot(false, "Nexora To-Do", emptyList(), "Couldn’t load")
        }
        provideContent {
            GlanceTheme {
                TodoWidgetContent(context, snapshot)
            }
        }
    }
}
