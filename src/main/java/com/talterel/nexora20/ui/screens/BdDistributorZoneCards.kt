package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.ui.theme.NxSurfaceCard
import com.talterel.nexora20.ui.util.InrCrLakh

/**
 * Distributor Zone hub, below its modules: the zone's year and a card per distributor with its
 * target and achievement for that year, its secondary sale and the important visit feedback.
 */
@Composable
internal fun DistributorZoneCards(zone: DistributorZoneData?, error: String?) {
    val scheme = MaterialTheme.colorScheme
    Spacer(Modifier.height(16.dp))
    if (error != null) Text(error, color = scheme.error, style = MaterialTheme.typography.bodySmall)
    if (zone == null) return
    Text("${zone.fyLabel.orEmpty()} · ${zone.count ?: 0} distributors", fontWeight = FontWeight.SemiBold)
    zone.cards.orEmpty().forEach { card ->
        Spacer(Modifier.height(10.dp))
        NxSurfaceCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(card.displayName() + if (card.isActiveParty()) "" else " · inactive", fontWeight = FontWeight.SemiBold)
                val place = listOf(card.city, card.zone, card.phone).filter { !it.isNullOrBlank() }.joinToString(" · ")
                if (place.isNotEmpty()) Text(place, style = MaterialTheme.typography.bodySmall, color = scheme.onSurface.copy(alpha = 0.6f))
                card.primaryYear?.let { p ->
                    Text(
                        "${p.fyLabel.orEmpty()} target ${InrCrLakh.compact(p.targetRupees)} · achieved " +
                            "${InrCrLakh.compact(p.achievementRupees)} (${p.percentage ?: 0.0}%)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                card.secondaryYear?.let { s ->
                    Text(
                        "Secondary ${s.fyLabel.orEmpty()}: ${InrCrLakh.compact(s.amountRupees)}" +
                            (card.latestSecondaryMonth?.let { m -> " · latest ${m.label.orEmpty()} ${InrCrLakh.compact(m.amountRupees)}" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                card.importantFeedbacks.orEmpty().forEach { f ->
                    Text("${f.visitDate.orEmpty()} · ${f.text.orEmpty()}", style = MaterialTheme.typography.bodySmall, color = scheme.primary)
                }
            }
        }
    }
}
