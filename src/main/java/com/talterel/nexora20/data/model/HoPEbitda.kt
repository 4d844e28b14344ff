package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each component is parsed as sent; amount is not recomputed from the others, and any of them may
 * be null.
 */
data class HoPEbitda(
    val amount: Double? = null,
    @SerializedName("net_profit") val netProfit: Double? = null,
    val fy: String? = null,
    @SerializedName("interest_paid") val interestPaid: Double? = null,
    val depreciation: Double? = null,
    @SerializedName("income_tax") val incomeTax: Double? = null,
    @SerializedName("interest_received") val interestReceived: Double? = null,
    val revenue: Double? = null,
    @SerializedName("gross_profit") val grossProfit: Double? = null
)
