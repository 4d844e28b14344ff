package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListRow

/**
 * Card for one call-list row. Tapping the card opens the row, and the trailing button calls it.
 */
@Composable
private fun CallListShopCard(
    row: CallListRow,
    hasUnsavedDraft: Boolean = false,
    onCall: () -> Unit,
    onOpen: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Blank or missing town and state are dropped before joining, so no stray separator appears:
    // "Pune" and "MH" give "Pune · MH", a blank state gives just "Pune", and both missing give an
    // empty string.
    val place = listOfNotNull(row.townCity?.takeIf { it.isNotBlank() }, row.state?.takeIf { it.isNotBlank() })
        .joinToString(" · ")
    val statuses = rowStatuses(row)
    // Deal done wins over negative outcomes, which win over in-progress ones.
    val statusColor = when {
        statuses.contains("deal_done") -> scheme.tertiary
        statuses.contains("not_interested") || statuses.contains("wrong_number") -> scheme.error
        statuses.contains("called") || statuses.contains("currently_working") || statuses.contains("follow_up") ||
            statuses.contains("no_answer") -> scheme.primary
        else -> scheme.onSurface.copy(alpha = 0.45f)
    }
    val shape = RoundedCornerShape(12.dp)
    val callTint = scheme.primaryContainer.copy(alpha = 0.55f)
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = scheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.55f)),
    ) {
        Row(
            Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = row.shopName?.takeIf { it.isNotBlank() } ?: "Unnamed shop",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Skips the place line when both parts were blank.
                if (place.isNotBlank()) {
                    Text(
                        text = place,
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurface.copy(alpha = 0.55f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Allows two lines because several status labels may be joined.
                Text(
                    text = statusLabelsJoined(statuses),
                    style = MaterialTheme.typography.labelSmall,
                    color = statusColor,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (hasUnsavedDraft) {
                    Text(
                        text = "Unsaved form — tap to continue",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Surface(shape = RoundedCornerShape(10.dp), color = callTint) {
                IconButton(
                    onClick = onCall,
                    enabled = !row.phone.isNullOrBlank(),
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        Icons.Filled.Call,
                        contentDescription = "Call",
                        modifier = Modifier.size(20.dp),
                        tint = scheme.primary,
                    )
                }
            }
        }
    }
}
