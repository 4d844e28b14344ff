package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a response missing any key still parses.
 */
data class TaMonthlySaveData(
    @SerializedName("year_month") val yearMonth: String? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("amount_rupees") val amountRupees: Double? = null,
    @SerializedName("amount_narration") val amountNarration: String? = null,
    val deleted: Boolean? = false,
)
