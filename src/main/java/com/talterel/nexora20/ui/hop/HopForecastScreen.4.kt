package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val FC_INK   = Color(0xFF0F172A)
private val FC_MUTED = Color(0xFF64748B)
private val FC_GREEN = Color(0xFF047857)
private val FC_RED   = Color(0xFFB91C1C)
private val FC_AMBER = Color(0xFFB45309)

/** Body of the cash tab: the run switch, the totals of the chosen run and every line due in or out. */
@Composable
private fun CashTabContent(runState: MutableState<String>, onOpenDoc: (Long) -> Unit, c: JsonObject) {
    val start = c.o("start") ?: JsonObject()
    // A run missing from c shows as an empty object, so its blank short_on means it never goes
    // short.
    val r     = c.o(runState.value) ?: JsonObject()
    val goesShort = r.s("short_on").isNotBlank()
    FcCard { CashFcBody(start, c) }
    // The run switch: as per due dates, likely or safe.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
    ) {
        // These values are the keys read from c for the chosen run, so a new chip needs a matching
        // object in c.
        listOf("plan" to "As per due dates", "likely" to "Likely", "safe" to "Safe").forEach { (v, l) ->
            FilterChip(runState.value == v, onClick = { runState.value = v }, label = { Text(l) })
        }
    }
    // The totals of the run being shown, and when the cash runs out.
    FcCard { CashSummary(r, goesShort, runState, c) }
    // The lines themselves: every bill in, every bill out.
    val lines = c.list("lines")
    // The count comes from line_count, not from the lines list, so the heading can differ from the
    // rows shown.
    Text("Money in and out (${c.n("line_count").toInt()})", color = FC_INK, fontWeight = FontWeight.Bold)
    if (lines.isEmpty()) Text("Nothing due in these days.", color = FC_MUTED, fontSize = 13.sp)
    lines.forEach { line ->
        val inFlow = line.s("dir") == "in"
        // A missing or non-primitive txn_id leaves the row unclickable and without the arrow.
        val docId  = line.get("txn_id")?.takeIf { it.isJsonPrimitive }?.asLong
        // The likely run falls back to the due date when a line has no likely date; every other
        // run always uses the due date.
        val key    = if (runState.value == "likely") line.s("likely_date").ifBlank { line.s("date") }
                     else line.s("date")
        Row(
            Modifier.fillMaxWidth().then(if (docId != null) Modifier.clickable { onOpenDoc(docId) } else Modifier)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(niceDate(key), Modifier.width(52.dp), color = FC_MUTED, fontSize = 12.sp)
            Column(Modifier.weight(1f)) {
                Text(line.s("title"), color = FC_INK, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tag shows only when late is a primitive true; doubtful lines turn it red
                    // instead of amber.
                    if (line.get("late")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
                        val doubtful = line.get("doubtful")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                        val days = line.n("late_days").toInt()
                        Tag("$days days late", if (doubtful) FC_RED else FC_AMBER)
                    }
                    Text(line.s("basis"), color = FC_MUTED, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Any dir other than "in" counts as money out.
            Text((if (inFlow) "+" else "−") + inr(line.n("amount")),
                Modifier.padding(start = 6.dp),
                color = if (inFlow) FC_GREEN else FC_RED, fontWeight = FontWeight.Bold)
            if (docId != null) Text(" ›", color = FC_MUTED)
        }
    }
    Note(c.s("note"))
}
