package com.talterel.nexora20.data.model

/**
 * show, download and bill stay JsonElement so any JSON shape parses; AskNexoraTurn accepts only
 * objects.
 */
data class AskNexoraResponse(
    val intent: String? = null,
    val query: String? = null,
    val answer: String? = null,
    val error: String? = null,
    val action: AskNexoraAction? = null,
    @com.google.gson.annotations.SerializedName("device_action")
    val deviceAction: AskDeviceAction? = null,
    val show: com.google.gson.JsonElement? = null,
    val download: com.google.gson.JsonElement? = null,
    val bill: com.google.gson.JsonElement? = null,
)
