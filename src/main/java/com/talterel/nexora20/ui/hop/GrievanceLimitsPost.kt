package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun postGrievanceLimits(
    tok: String,
    t: MutableState<String>,
    m: MutableState<String>,
    g: MutableState<String>,
    lim: MutableState<JsonObject?>
) {
    // The three limits are sent as the raw typed text, neither trimmed nor parsed; lim then holds
    // the server's reply.
    val o = HopJsonApi.post(
        tok,
        "/api/v1/hop/feedback/limits",
        mapOf(
            "tickets_per_day" to t.value,
            "messages_per_day" to m.value,
            "gap_seconds" to g.value
        )
    ).asJsonObject
    lim.value = o
}
