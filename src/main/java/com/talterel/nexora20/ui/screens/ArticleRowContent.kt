package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.ArticleMaster
import java.text.NumberFormat
import kotlin.math.abs

@Composable
private fun ArticleRowContent(
    master: ArticleMaster,
    scheme: ColorScheme,
    selectedSeasonState: State<String>,
    isMono: Boolean,
    money: NumberFormat
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives this column the leftover width, so the price column keeps its natural
        // size and the text ellipsizes instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                master.brand ?: "Article",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When the card subtitle is blank, build one from whichever of category, product type
            // and size are non-null, joined with " · ".
            val sub = master.listCardSubtitle().ifBlank {
                listOfNotNull(master.category, master.productType, master.size)
                    .joinToString(" · ")
            }
            Text(
                sub,
                style = MaterialTheme.typography.labelSmall,
                color = scheme.onSurface.copy(alpha = 0.5f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            val season = selectedSeasonState.value
            val data = master.atSeason(season)
            val hasSelectedSeason = master.hasPriceFor(season)
            val fallback = master.previousSeasonPrice(season)
            // Without a price for the selected season, no season figures are shown; only a warning
            // and the article's own mrp as the latest.
            if (!hasSelectedSeason) {
                Text(
                    "No ${canonicalSeason(season)} price",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFB26A00)
                )
                Text(
                    "Latest: MRP ${master.mrp?.let(money::format) ?: "—"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurface.copy(alpha = 0.45f)
                )
            } else {
                Text(
                    data.ptr?.let(money::format) ?: "—",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (isMono) Color(0xFF262626) else Color(0xFF1A237E)
                )
                Text(
                    "MRP ${data.mrp?.let(money::format) ?: "—"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurface.copy(alpha = 0.45f)
                )
                val current = data.mrp
                val previous = fallback?.mrp
                // A change line appears only when both seasons have an MRP differing by at least
                // 1. For example, 499 against 449 shows an upward 50, while 449.5 against 449
                // shows nothing.
                if (fallback != null && current != null && previous != null && abs(current - previous) >= 1.0) {
                    val up = current > previous
                    // A rise is drawn red and a fall green.
                    Text(
                        "${if (up) "↑ " else "↓ "}${money.format(abs(current - previous))} vs ${canonicalSeason(fallback.season ?: fallback.seasonTag)}",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (up) Color(0xFFC62828) else Color(0xFF2E7D32)
                    )
                }
            }
        }
    }
}
