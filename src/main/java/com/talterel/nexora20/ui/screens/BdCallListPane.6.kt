package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Row that shows the retailer match count, the list total and the filter status.
@Composable
private fun RetailerCountBarRow(
    matching: Int,
    scheme: ColorScheme,
    listTotal: Int,
    filtersActive: Boolean,
    regionScoped: Boolean,
    pendingQueue: Boolean
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$matching",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = scheme.primary
        )
        // A zero or negative total drops the "of N" part, giving e.g. "5 retailers".
        Text(
            text = if (listTotal > 0) " of $listTotal retailers" else " retailers",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = scheme.onSurface
        )
        // Takes the leftover width so the status label sits at the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            text = when {
                // A region-scoped pending queue overrides active filters, so the label stays
                // "Still to call" unless filters are on without both of those flags.
                filtersActive && !(regionScoped && pendingQueue) -> when {
                    // Checked before the total comparison, so 0 of 0 reads "None match", not "All
                    // match".
                    matching == 0 -> "None match"
                    matching == listTotal -> "All match"
                    else -> "This filter"
                }
                else -> "Still to call"
            },
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
