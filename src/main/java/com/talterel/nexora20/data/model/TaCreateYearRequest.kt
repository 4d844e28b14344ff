package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * targetRupees defaults to 0.0, but an explicit null is dropped under Gson's default settings.
 */
data class TaCreateYearRequest(
    val year: String,
    @SerializedName("target_rupees")
    val targetRupees: Double? = 0.0,
)
