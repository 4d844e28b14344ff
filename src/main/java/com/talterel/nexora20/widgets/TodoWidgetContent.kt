package com.talterel.nexora20.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.talterel.nexora20.MainActivity

/**
 * The To-Do widget: the headline, up to six open tasks with their meta line, and the error or
 * hint line. A tap opens the app, on the To-Do tile when signed in.
 */
@Composable
fun TodoWidgetContent(context: Context, snapshot: TodoWidgetSnapshot) {
    val open = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    if (snapshot.signedIn) open.putExtra(MainActivity.EXTRA_OPEN_TODO_TAB, true)
    Column(
        GlanceModifier.fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground)
            .cornerRadius(16.dp)
            .padding(12.dp)
            .clickable(actionStartActivity(open)),
    ) {
        Text(snapshot.headline, maxLines = 1,
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Spacer(GlanceModifier.height(6.dp))
        // Nested columns keep each container's children under Glance's limit of ten.
        Column {
            snapshot.lines.forEach { line ->
                Column {
                    Text(line.title, maxLines = 1,
                        style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium))
                    if (line.meta.isNotBlank()) {
                        Text(line.meta, maxLines = 1,
                            style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp))
                    }
                }
            }
        }
        snapshot.error?.let {
            Spacer(GlanceModifier.height(6.dp))
            Text(it, maxLines = 2, style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp))
        }
    }
}
