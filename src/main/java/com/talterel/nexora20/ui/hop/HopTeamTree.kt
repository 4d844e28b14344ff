package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Builds the indented team tree from the staff list, placing each person under their
// manager and recording their depth for indentation.
@Composable
fun HopTeamTree(staff: List<JsonObject>) {
    val ids = staff.map { it.get("user_id").asLong }.toSet()
    // A missing, non-numeric or out-of-list reports_to files the person under 0L, so anyone whose
    // manager isn't in this list shows at the top level.
    val childrenOf = staff.groupBy { u ->
        val r = u.get("reports_to")
        (if (r != null && r.isJsonPrimitive) r.asLong.takeIf { it in ids } else null) ?: 0L
    }
    val ordered = mutableListOf<Pair<Int, JsonObject>>()
    val seen = mutableSetOf<Long>()
    fun walk(id: Long, depth: Int) {
        for (u in childrenOf[id] ?: emptyList()) {
            val uid = u.get("user_id").asLong
            // The seen set keeps each person to one row, and nobody deeper than level 10 is
            // listed.
            if (uid in seen || depth > 10) continue
            seen += uid
            ordered += depth to u
            walk(uid, depth + 1)
        }
    }
    // People in a reporting loop never hang from 0L, so they never appear.
    walk(0L, 0)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.team_tree_you), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        ordered.forEach { (depth, member) ->
            val roles = (member.getAsJsonArray("roles")?.joinToString(", ") { it.asString } ?: "")
                .ifBlank { stringResource(R.string.team_no_role) }
            // Indent grows 18dp per level: depth 2 pads 12 + 36 = 48dp.
            Text(
                text = (if (depth > 0) "└ " else "") + member.get("name").asString + "  ·  " + roles,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = (12 + depth * 18).dp),
            )
        }
    }
}

// Helpers that read and write the screen's mutable state and that parse and
// format date strings for the invite codes.

private fun readInviteList(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

private fun writeInviteList(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    state.value = list
}

private fun readFirm(state: MutableState<String>): String = state.value

private fun writeFirm(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun readAgain(state: MutableState<Int>): Int = state.value

internal fun writeAgain(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readAsk(state: MutableState<String>): String = state.value

private fun writeAsk(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readMenuOf(state: MutableState<String>): String = state.value

private fun writeMenuOf(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readShowPast(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPast(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun jsonString(o: JsonObject, k: String): String? {
    val e = o.get(k) ?: return null
    // Objects, arrays and JSON null are not primitives, so they give null like a missing key.
    return if (e.isJsonPrimitive) e.asString else null
}

// Formats an ISO date-time as "d MMM"; falls back to a local date-time
// from the first 19 characters, or null if neither parses.
private fun formatDay(e: String?): String? {
    if (e == null) return null
    // The return inside runCatching exits formatDay on success; a parse failure is swallowed and
    // falls through to the local-time attempt.
    runCatching {
        return OffsetDateTime.parse(e)
            .format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
    }
    return runCatching {
        // The first 19 characters are "yyyy-MM-ddTHH:mm:ss", so fractional seconds and any zone
        // suffix are dropped; shorter or malformed text yields null.
        LocalDateTime.parse(e.take(19))
            .format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
    }.getOrNull()
}
