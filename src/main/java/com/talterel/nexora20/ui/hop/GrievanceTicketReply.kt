package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun submitGrievanceTicketReply(
    tok: String,
    id: Long,
    status: MutableState<String>,
    priority: MutableState<String>,
    reply: MutableState<String>,
    shippedNote: MutableState<String>,
    fixedIn: MutableState<String>
) {
    // Reply, shipped note and fixed-in are trimmed, but status and priority are sent as held; the
    // response is ignored.
    HopJsonApi.post(
        tok,
        "/api/v1/hop/feedback/$id/reply",
        mapOf(
            "status" to status.value,
            "priority" to priority.value,
            "reply" to reply.value.trim(),
            "shipped_note" to shippedNote.value.trim(),
            "fixed_in" to fixedIn.value.trim()
        )
    )
}
