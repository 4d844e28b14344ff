/*
 * Renders a dashboard card that totals the issue counts held in a remembered GuardIssues value,
 * then picks a badge color and a summary line from them. Tapping the card opens GuardScreen in a
 * dialog. The open flag alone controls whether the dialog shows: a tap sets it, and either a
 * dismiss request or GuardScreen's onClose clears it.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Dashboard entry card: shows count of items needing attention. */
@Composable
fun GuardCard(business: String, onClick: () -> Unit) {
    val open = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    // Starts from a default GuardIssues, and nothing in this function assigns it afterward.
    var d by remember { mutableStateOf(GuardIssues()) }

    // alerts is not part of this sum; for example, leakage 2, stale 1, scams 0 and energy 0 give a
    // count of 3.
    val count = d.leakage + d.stale + d.scams + d.energy
    // The first matching branch wins, so any alert takes priority over the plain count; with
    // alerts 0 and count 3, the second color is used.
    val color = when {
        d.alerts > 0 -> Color(0xFFB3261E)
        count > 0    -> Color(0xFFE8A33D)
        else         -> Color(0xFF35D07F)
    }

    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // The caller's onClick runs in addition to opening the dialog, not instead of it.
            open.value = true; onClick()
        },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111A2E)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column take the leftover width, which pushes the badge to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (business == "hop") "🛡 NEXORA Guard" else "🛡 NEXORA Guard · Distribution",
                    color = Color(0xFF111827), fontWeight = FontWeight.Bold)
                Text(
                    when {
                        count == 0 -> "All clear — AI found nothing to fix."
                        d.alerts > 0 -> "${d.alerts} urgent · $count to check. Tap to see."
                        else -> "$count thing(s) to check. Tap to see."
                    },
                    color = Color(0xFF374151), style = MaterialTheme.typography.bodySmall)
            }
            if (count > 0) {
                // A corner radius far larger than the badge's height rounds both ends into a pill
                // shape.
                Box(modifier = Modifier.background(color, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text("$count", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    if (open.value) {
        Dialog(onDismissRequest = { open.value = false }) {
            // Closing the guard screen also bumps reload so the card's counts refresh.
            GuardScreen(business = business, onClose = {
                open.value = false
                reload.value++
            })
        }
    }

}
