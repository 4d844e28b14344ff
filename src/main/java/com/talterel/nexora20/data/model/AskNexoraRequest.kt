package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Request body for an Ask Nexora query; `queryText` is sent alongside `query`. */
data class AskNexoraRequest(
    val query: String? = null,
    @SerializedName("queryText") val queryText: String? = null,
    @SerializedName("context") val context: String? = null,
    @SerializedName("via_voice") val viaVoice: Boolean = false
)
