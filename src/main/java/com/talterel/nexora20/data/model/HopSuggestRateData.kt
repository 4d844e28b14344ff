package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so a missing rate, tax or discount stays null and can be told apart
 * from an explicit zero.
 */
data class HopSuggestRateData(
    @SerializedName("suggested_rate")   val suggestedRate: Double? = null,
    val source: String? = null,
    val unit: String? = null,
    @SerializedName("tax_pct")          val taxPct: Double? = null,
    val hsn: String? = null,
    @SerializedName("discount_pct")     val discountPct: Double? = null,
    @SerializedName("discount_amount")  val discountAmount: Double? = null
)
