package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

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
