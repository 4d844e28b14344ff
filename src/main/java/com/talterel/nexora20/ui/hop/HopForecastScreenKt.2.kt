package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

val FC_INK = Color(0xFF0F172A)
val FC_MUTED = Color(0xFF64748B)
val FC_GREEN = Color(0xFF047857)
val FC_RED = Color(0xFFB91C1C)
val FC_AMBER = Color(0xFFB45309)

/** Cash summary: balances now, money in and out, and late or doubtful receivables. */
@Composable
fun cashTabContent(start: JsonObject, c: JsonObject) {
    Text("Cash + bank now", color = FC_MUTED, fontSize = 12.sp)
    Text(inr(start.n("total")), color = FC_INK, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    // The imported amount is added only when nonzero, so a negative value still appears.
    Text(
        "Cash ${inr(start.n("cash"))} · Bank ${inr(start.n("bank"))}" +
            if (start.n("imported") != 0.0) " · Imported ${inr(start.n("imported"))}" else "",
        color = FC_MUTED, fontSize = 12.sp
    )
    // Any level other than "short" or "watch", including a missing or unrecognised one, is shown
    // in green.
    Text(
        c.s("headline"),
        color = when (c.s("level")) {
            "short" -> FC_RED
            "watch" -> FC_AMBER
            else -> FC_GREEN
        },
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold
    )
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column { Text("Money in", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("money_in")), color = FC_GREEN, fontWeight = FontWeight.Bold) }
        Column { Text("Money out", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("money_out")), color = FC_RED, fontWeight = FontWeight.Bold) }
        // The late column appears only for a positive amount, so zero or negative leaves just two
        // columns.
        if (c.n("late_to_receive") > 0.0) Column {
            Text("Late to receive", color = FC_MUTED, fontSize = 11.sp)
            Text(inr(c.n("late_to_receive")), color = FC_AMBER, fontWeight = FontWeight.Bold)
        }
    }
    // This note appears only when the doubtful amount is positive.
    if (c.n("doubtful") > 0.0)
        Text("${inr(c.n("doubtful"))} is over 60 days late — the Likely line does not count it.",
            color = FC_AMBER, fontSize = 12.sp)
}

/**
 * Any key is stored as given, without checking it.
 */
fun cashTabOnChange(k: String, runDelegate: MutableState<String>) {
    runDelegate.value = k
}
