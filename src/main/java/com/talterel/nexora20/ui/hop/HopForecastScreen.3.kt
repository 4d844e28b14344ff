package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val FC_MUTED = Color(0xFF64748B)
private val FC_RED = Color(0xFFB91C1C)

/** Load one forecast JSON endpoint, then render it through [content]. */
@Composable
private fun Loaded(token: String, path: String, key: Any?, content: @Composable (JsonObject) -> Unit) {
    // Keyed on key so a new request starts from a blank state instead of showing the previous
    // result.
    var data by remember(key) { mutableStateOf<JsonObject?>(null) }
    var err by remember(key) { mutableStateOf<String?>(null) }
    // A key change cancels the running fetch and starts a new one.
    LaunchedEffect(key) {
        runCatching { HopJsonApi.get(token, path).asJsonObject }
            .onSuccess { data = it }
            .onFailure { err = it.message }
    }
    err?.let { Text(it, color = FC_RED, fontSize = 13.sp) }
    // Returns early until data arrives; once an error is set, only the error shows, without
    // "Loading…".
    val d = data ?: run {
        if (err == null) Text("Loading…", color = FC_MUTED)
        return
    }
    content(d)
}

@Composable
private fun CashTab(token: String, onOpenDoc: (Long) -> Unit) {
    // Starts at 30 so one chip is selected on first load.
    var days by remember { androidx.compose.runtime.mutableStateOf(30) }
    var run by remember { androidx.compose.runtime.mutableStateOf("likely") }
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(30, 60, 90).forEach {
            FilterChip(selected = days == it, onClick = { days = it }, label = { Text("$it days") })
        }
    }
    // Only days is the key, so switching the run chip never refetches; every run's figures arrive
    // in one response.
    Loaded(token, "/api/v1/hop/forecast/cash?days=$days", days) { c ->
        Text("Today ${HopFmt.inr(c["starting_balance"].asDouble)}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Section("Assumptions") {
            c["assumptions"]?.asJsonArray?.forEach { Text("• ${it.asString}", color = FC_MUTED, fontSize = 13.sp) }
        }
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf("likely", "committed", "conservative", "optimistic", "all").forEach {
                FilterChip(selected = run == it, onClick = { run = it }, label = { Text(it) })
            }
        }
        // Each run chip value, "all" included, is read as a key of the response object, so the
        // response must carry all five.
        val part = c[run].asJsonObject
        Section("Projected end balance ($run)") {
            Text(HopFmt.inr(part["projected_end_balance"].asDouble), fontWeight = FontWeight.Bold)
            // The rates are fractions, so 0.25 shows as 25%.
            Text(
                "Hit ${Num.str(part["hit_rate"].asDouble * 100)}% · progression-denied ${Num.str(part["denied_rate"].asDouble * 100)}%",
                color = FC_MUTED, fontSize = 13.sp,
            )
        }
        Section("Operating margin by week") {
            c["operating_margin_by_week"]?.asJsonArray?.forEach { w ->
                Row(w["week_start"].asString, HopFmt.inr(w["operating_margin"].asDouble))
            }
        }
        Section("Optimization events (display only)") {
            val events = c["optimization_events"]?.asJsonArray
            // A missing array and an empty one both show "No events."
            if (events == null || events.size() == 0) Text("No events.", color = FC_MUTED)
            events?.forEach { ev ->
                androidx.compose.material3.Card { Column(Modifier.padding(10.dp).fillMaxWidth()) {
                    Text("${ev["trigger_type"].asString} · ${HopFmt.inr(ev["impact_amount"].asDouble)}", fontWeight = FontWeight.SemiBold)
                    Text(ev["effect"].asString, color = FC_MUTED, fontSize = 12.sp)
                } }
            }
        }
    }
}
