package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/** A checkout order: the order token and the path of its payment page. */
data class BillingOrder(
    val token: String = "",
    @SerializedName("pay_path") val payPath: String = "",
    val amount: Double = 0.0,
    val status: String? = null
)
