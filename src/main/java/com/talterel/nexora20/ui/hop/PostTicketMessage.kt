package com.talterel.nexora20.ui.hop

/** Posts the trimmed message text to the feedback ticket. */
suspend fun postTicketMessage(base: String, id: Long, msg: androidx.compose.runtime.MutableState<String>) {
    // Only surrounding whitespace is dropped; msg itself keeps the typed text.
    HopJsonApi.post(base, "/api/v1/hop/feedback/$id/message", mapOf("text" to msg.value.trim()))
}
