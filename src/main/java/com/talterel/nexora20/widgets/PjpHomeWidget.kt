package com.talterel.nexora20.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class PjpHomeWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any load failure falls back to a signed-out snapshot with no days and an error text, so
        // the widget still renders.
        val snapshot = runCatching {
            NexoraWidgetRepository.loadPjpSnapshot(context)
        }.getOrElse {
            PjpWidgetSnapshot(
                signedIn = false,
                headline = "Nexora PJP",
                rangeLabel = "Mon – Sun",
                days = emptyList(),
                error = "Couldn’t load",
            )
        }
        provideContent {
            GlanceTheme {
                PjpWidgetContent(context = context, snapshot = snapshot)
            }
        }
    }
}
