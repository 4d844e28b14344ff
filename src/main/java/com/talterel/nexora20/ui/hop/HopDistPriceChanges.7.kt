package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/** One price-change row: colour marker, item, old/new price, details and a percentage badge. */
@Composable
private fun priceChangeRow(pct: Double?, c: JsonObject) {
    // Without a percentage the theme primary is used. The same colour drives both the marker and
    // the badge tint.
    val barColor =
        if (pct != null) changeColor(c.s("field"), pct)
        else MaterialTheme.colorScheme.primary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(10.dp),
    ) {
        // Small colour marker for the change.
        Box(modifier = Modifier.size(10.dp)) {
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCircle(color = barColor)
            }
        }
        // The weight lets this column take the leftover width, so the badge stays at the row's
        // end.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            val code = c.s("code")
            val name = c.s("name").orEmpty()
            Text(
                text = (if (code != null) "$code · " else "") + name,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = priceFieldLabel(c.s("field")) + "  ",
                    style = MaterialTheme.typography.labelMedium,
                )
                // Without an "old" value there is no struck-through price, and the new one reads
                // as a first price instead of following an arrow.
                val oldV = c.dn("old")
                if (oldV != null) {
                    Text(
                        text = rs(c.d("old")),
                        style = MaterialTheme.typography.labelMedium,
                        textDecoration = TextDecoration.LineThrough,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    )
                }
                Text(
                    text =
                        if (oldV != null) "  →  " + rs(c.d("new"))
                        else "first price " + rs(c.d("new")),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // listOfNotNull drops absent parts, so " · " only joins values that exist. A
            // "price_list" source reads "from price list"; other sources show as they are. A stock
            // effect of zero or more gets an explicit "+".
            val sub =
                listOfNotNull(
                    c.s("source")
                        ?.let { if (it == "price_list") "from price list" else it },
                    c.s("season"),
                    c.s("by"),
                    c.dn("stock_effect")?.let {
                        "stock " + (if (it >= 0) "+" else "") + rs(it)
                    },
                )
            Text(
                text = sub.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (pct != null) {
            Surface(
                shape = CircleShape,
                color = barColor.copy(alpha = 0.14f),
            ) {
                // %.1f writes only a minus sign, so "+" is added for zero and up: 12.345 gives
                // "+12.3%", -4 gives "-4.0%". The decimal separator follows the default locale.
                Text(
                    text = (if (pct >= 0) "+" else "") + String.format("%.1f%%", pct),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = barColor,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
