package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One attributed salesperson / worker on a bill, for commission. */
data class HopBillSalesperson(
    val name: String,
    @SerializedName("commission_pct") val commissionPct: Double = 0.0,
    val kind: String? = null,
)
