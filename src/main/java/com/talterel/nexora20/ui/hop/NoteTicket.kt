package com.talterel.nexora20.ui.hop

/**
 * Uses the same rate endpoint as rateTicket, sending rating -1 with the trimmed note.
 */
internal suspend fun noteTicket(token: String, id: Long, n: String) {
    HopJsonApi.post(
        token, "/api/v1/hop/feedback/$id/rate",
        mapOf("rating" to -1, "note" to n.trim()))
}
