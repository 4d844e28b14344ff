package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each amount arrives in both lakhs and rupees; one lakh is 100,000 rupees, e.g. 2.5 → 250,000.
 */
data class DistributorZoneMonthAmount(
    val year: Int? = null,
    val month: Int? = null,
    @SerializedName("month_key")
    val monthKey: String? = null,
    val label: String? = null,
    @SerializedName("amount_lakhs")
    val amountLakhs: Double? = null,
    @SerializedName("amount_rupees")
    val amountRupees: Double? = null,
    @SerializedName("amount_narration")
    val amountNarration: String? = null
)
