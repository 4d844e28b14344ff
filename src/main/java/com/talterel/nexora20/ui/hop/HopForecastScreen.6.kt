package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val FC_INK = Color(0xFF0F172A)
private val FC_MUTED = Color(0xFF64748B)
private val FC_RED = Color(0xFFB91C1C)
private val FC_AMBER = Color(0xFFB45309)

// ═════════════ CUSTOMERS ═════════════

@Composable
private fun CustomersTabContent(r: JsonObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Due now",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            // toInt drops any fraction, so 2.9 shows as 2; the other two counts below do the same.
            Text(
                "${r.n("due_now").toInt()}",
                color = FC_RED,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Due soon",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            Text(
                "${r.n("due_soon").toInt()}",
                color = FC_AMBER,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Quiet",
                color = FC_MUTED,
                fontSize = 11.sp
            )
            Text(
                "${r.n("quiet").toInt()}",
                color = FC_MUTED,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // The estimate line appears only for a positive value, so zero or negative hides it instead of
    // showing a zero amount.
    if (r.n("expected_30_days") > 0) {
        Text(
            "Regular customers may buy about ${inr(r.n("expected_30_days"))} in the next 30 days (estimate)",
            color = FC_INK,
            fontSize = 13.sp
        )
    }
}

// One chip per (key, label); clicking a chip makes its key the shown section.
@Composable
private fun CustomersTabChips(keys: List<Pair<String, String>>, showState: MutableState<String>) {
    // Delegating to showState makes each assignment write the caller's state, so the parent sees
    // the chosen key and all chips recompose.
    var show by showState
    // A chip is selected only when its key equals the current value. If nothing matches, none is
    // highlighted, and duplicate keys highlight together.
    keys.forEach { (k, label) ->
        FilterChip(
            selected = show == k,
            onClick = { show = k },
            label = { Text(label) }
        )
    }
}
