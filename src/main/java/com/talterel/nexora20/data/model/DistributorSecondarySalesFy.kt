package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One fiscal year; total arrives as sent, not summed from months.
 */
data class DistributorSecondarySalesFy(
    @SerializedName("fy_label") val fyLabel: String? = null,
    val total: Double? = null,
    val months: List<DistributorSecondarySalesMonth>? = null,
)
