package com.talterel.nexora20.data.model

/** One row in the Ask Nexora transcript (user query or assistant reply). */
data class AskNexoraTurn(
    val id: Long,
    val role: String,
    val text: String,
    val isAi: Boolean = false,
    /** `false` when sent as typed text. */
    val viaVoice: Boolean = false,
    val action: AskNexoraAction? = null,
    val deviceAction: AskDeviceAction? = null,
    val show: com.google.gson.JsonObject? = null,
    val download: com.google.gson.JsonObject? = null,
    val bill: com.google.gson.JsonObject? = null,
)
