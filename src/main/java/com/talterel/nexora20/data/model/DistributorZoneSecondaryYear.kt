package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A secondary year holds one amount only, with no target, percentage or monthly breakdown.
 */
data class DistributorZoneSecondaryYear(
    @SerializedName("fy_label")
    val fyLabel: String? = null,
    @SerializedName("amount_lakhs")
    val amountLakhs: Double? = null,
    @SerializedName("amount_rupees")
    val amountRupees: Double? = null,
    @SerializedName("amount_narration")
    val amountNarration: String? = null
)
