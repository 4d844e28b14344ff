package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable. A missing key, including fields, reads as null and must be checked.
 */
data class VisitingCardScanData(
    @SerializedName("fields")            val fields: VisitingCardFields?,
    @SerializedName("engine")            val engine: String?,
    @SerializedName("note")              val note: String?,
    @SerializedName("confidence")        val confidence: String?,
    @SerializedName("gemini_configured") val geminiConfigured: Boolean? = null,
)
