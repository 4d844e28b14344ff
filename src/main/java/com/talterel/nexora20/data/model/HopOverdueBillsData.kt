package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * count and totalOverdue are read from the payload, not computed from bills.
 */
data class HopOverdueBillsData(
    @SerializedName("as_of") val asOf: String? = null,
    val count: Int? = null,
    @SerializedName("total_overdue") val totalOverdue: Double? = null,
    val bills: List<HopOverdueBill>? = null
)
