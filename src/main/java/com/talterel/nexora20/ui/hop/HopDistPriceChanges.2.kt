package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Price-change signals (distributor side).

fun JsonObject.str(key: String): String? =
    if (has(key) && !get(key).isJsonNull) {
        try {
            // asJsonPrimitive throws for arrays and objects, so those land in the catch and yield
            // null instead of a string.
            val p = get(key).asJsonPrimitive
            // Booleans come back as "true" or "false"; numbers and strings come back through
            // asString.
            if (p.isBoolean) p.asBoolean.toString() else p.asString
        }
        catch (_: Exception) {
            null
        }
    } else null

@Composable
fun PriceChangesBanner(summary: JsonObject?) {
    if (summary == null) return
    val count = summary.i("count")
    // The banner is hidden entirely when there are no changes.
    if (count == 0) return
    Surface(
        onClick = { HopMode.navigate.value = "dist_price_changes" },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0F1F47)
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the leftover width and ellipsizes, which keeps room for
                // "View ›".
                Text(
                    "📈 ${count.pluralize("price change")} · 30 days",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("View ›", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelLarge)
            }
            val articles = summary.i("articles_changed")
            val up = summary.i("ups")
            val down = summary.i("downs")
            val alerts = summary.i("margin_alerts")
            Text(
                buildString {
                    append(articles.pluralize("article")); append(" · ▲ $up · ▼ $down")
                    // The margin-alert segment is shown only when there is at least one alert.
                    if (alerts > 0) {
                        append(" · ⚠ ${alerts.pluralize("margin alert")}")
                    }
                },
                color = Color(0xFFD4AF37),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Any count other than 1 just gets an "s", e.g. 0 → "0 articles", 3 → "3 price changes".
 */
private fun Int.pluralize(one: String): String = if (this == 1) "1 $one" else "$this ${one}s"
