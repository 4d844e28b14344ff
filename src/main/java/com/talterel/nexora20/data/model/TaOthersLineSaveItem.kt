package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Carries rupees only, unlike TaOthersLine, which also holds lakhs and narration.
 */
data class TaOthersLineSaveItem(
    @SerializedName("line_name") val lineName: String,
    @SerializedName("amount_rupees") val amountRupees: Double,
)
