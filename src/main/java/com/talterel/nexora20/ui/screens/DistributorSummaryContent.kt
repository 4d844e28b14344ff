package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.DistributorPaymentSeason
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem

/**
 * The three totals are shown as given: due is taken as passed in, not worked out from soTotal and
 * paidTotal here.
 */
internal class DistributorSummaryContent(
    private val dist: DistributorPaymentStatusItem,
    private val seasonFilter: String,
    private val seasons: List<DistributorPaymentSeason>,
    private val soTotal: Double,
    private val paidTotal: Double,
    private val due: Double,
) {

    /** Header + 3 aggregate chips. */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Surface(
                    shape = CircleShape,
                    color = accentBlue.copy(alpha = 0.12f),
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Business,
                        contentDescription = null,
                        tint = accentBlue,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the name column all width left after the icon and spacer, so the
                // chevron stays at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = dist.distributorName ?: "Distributor",
                        style = MaterialTheme.typography.titleSmall,
                        color = inkPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // With "All" and more than one season, the subtitle lists each non-null season
                    // joined by " · ", e.g. seasons A, null, B give "A · B". With "All" and zero
                    // or one season there is no subtitle. Any other filter shows its own name.
                    if (seasonFilter == "All" && seasons.size > 1) {
                        Text(
                            text = seasons.mapNotNull { it.season }.joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = inkSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else if (seasonFilter != "All") {
                        Text(
                            text = seasonFilter,
                            style = MaterialTheme.typography.labelSmall,
                            color = accentBlue,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = "Open details",
                    tint = inkSecondary,
                )
            }

            Spacer(Modifier.height(10.dp))

            // Each chip has weight 1, so the three share the width equally after the two 10dp
            // gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StatChip(
                    label = "Total SO",
                    value = inrCompact(soTotal),
                    accent = accentBlue,
                    modifier = Modifier.weight(1f),
                )
                StatChip(
                    label = "Paid",
                    value = inrCompact(paidTotal),
                    accent = paidGreen,
                    modifier = Modifier.weight(1f),
                )
                StatChip(
                    label = "Due",
                    value = inrCompact(due),
                    accent = if (due > 0) dueRed else paidGreen,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Palette of the distributor summary card.
private val accentBlue = androidx.compose.ui.graphics.Color(0xFF1D4ED8)
private val inkPrimary = androidx.compose.ui.graphics.Color(0xFF111827)
private val inkSecondary = androidx.compose.ui.graphics.Color(0xFF6B7280)
private val paidGreen = androidx.compose.ui.graphics.Color(0xFF15803D)
private val dueRed = androidx.compose.ui.graphics.Color(0xFFB91C1C)

private fun inrCompact(rupees: Double): String = com.talterel.nexora20.ui.util.InrCrLakh.compact(rupees)

/** A small tinted tile: the figure in the accent colour over its label. */
@Composable
private fun StatChip(label: String, value: String, accent: androidx.compose.ui.graphics.Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        color = accent.copy(alpha = 0.08f),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(value, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text(label, color = inkSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
