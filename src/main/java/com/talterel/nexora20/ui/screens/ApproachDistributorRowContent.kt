package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.ApproachDistributor

/**
 * Row for one distributor; it only sets the two state holders, leaving the edit and the delete to
 * whoever watches them.
 */
@Composable
internal fun ApproachDistributorRowContent(
    distributor: ApproachDistributor,
    isSaving: Boolean,
    editing: MutableState<ApproachDistributor?>,
    scheme: ColorScheme,
    pendingDelete: MutableState<ApproachDistributor?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted so the delete button keeps its size, and kept separate so a tap on delete never
        // opens the editor.
        Row(
            modifier = Modifier.weight(1f).clickable { editing.value = distributor },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = RoundedCornerShape(8.dp),
                color = scheme.tertiary.copy(alpha = 0.12f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        painter = painterResource(R.drawable.ic_drawer_distributor_zone),
                        contentDescription = null,
                        tint = scheme.tertiary,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // The weight lets this column shrink, so the single-line texts ellipsize instead of
            // pushing the icon off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    distributor.firmName ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                val date =
                    resolveApproachVisitDate(distributor)?.let { "Visited $it" }
                // An empty list counts as no notes, so "0 note(s)" is never shown.
                val notesCount =
                    distributor.notes?.takeIf { it.isNotEmpty() }
                        ?.let { "${it.size} note(s)" }
                // Null parts drop out, but blank strings are kept. location is used only when
                // cityArea is null. Example: no visit date, cityArea "North", contactNos null and
                // 2 notes give "North · 2 note(s)".
                val details =
                    listOfNotNull(
                        date,
                        distributor.cityArea ?: distributor.location,
                        distributor.contactNos,
                        notesCount
                    ).joinToString(" · ")
                // When every part is null the line is left out rather than drawn empty.
                if (details.isNotBlank()) {
                    Text(
                        details,
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.onSurface.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
                Text(
                    "Tap to edit",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.primary.copy(alpha = 0.65f)
                )
            }
        }
        // Disabled while saving, so no delete can be queued then; a tap only marks the item.
        IconButton(
            onClick = { pendingDelete.value = distributor },
            enabled = !isSaving
        ) {
            Icon(
                painter = painterResource(R.drawable.delete_24px),
                contentDescription = "Delete",
                tint = scheme.error,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/** The date of the market visit the distributor was logged from (yyyy-MM-dd), if any. */
private fun resolveApproachVisitDate(distributor: ApproachDistributor): String? =
    distributor.sourceVisitDate?.takeIf { it.isNotBlank() }?.take(10)
