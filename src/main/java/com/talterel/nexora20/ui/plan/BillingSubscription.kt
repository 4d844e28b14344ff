package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/** A billing subscription and its renewal state. */
data class BillingSubscription(
    val token: String = "",
    @SerializedName("product_name") val productName: String = "",
    val amount: Double = 0.0,
    val period: String? = null,
    val status: String? = null,
    @SerializedName("cancel_at_end") val cancelAtEnd: Boolean = false,
    val charges: Int = 0
)
