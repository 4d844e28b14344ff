package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One extra charge line on a bill. */
data class HopBillCharge(
    val name: String,
    val amount: Double,
    @SerializedName("tax_pct") val taxPct: Double = 0.0,
)
