package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/** A sellable product from the server catalog. */
data class BillingProduct(
    val code: String = "",
    val name: String = "",
    val kind: String = "plan",
    val days: Int = 0,
    val seats: Int = 0,
    val price: Double = 0.0,
    val renewable: Boolean = false,
    @SerializedName("period_label") val periodLabel: String? = null
)
