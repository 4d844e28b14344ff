package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One season entry of a distributor's payment status. */
data class DistributorPaymentSeason(
    val season: String? = null,
    @Deprecated("CD is per category now; kept for older payloads")
    @SerializedName("cd_percent") val cdPercent: Double? = null,
    val categories: List<DistributorPaymentCategory>? = null,
)
