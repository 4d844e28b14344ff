package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the JSON stays null.
 */
data class HopProfitLoss(
    val sales: Double? = null,
    @SerializedName("net_sales") val netSales: Double? = null,
    val purchases: Double? = null,
    val expenses: Double? = null,
    @SerializedName("gross_profit") val grossProfit: Double? = null,
    @SerializedName("net_profit") val netProfit: Double? = null,
)
