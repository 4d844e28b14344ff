package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/** An activation code and its redemption state. */
data class ActivationCode(
    val code: String = "",
    @SerializedName("duration_days") val durationDays: Int = 0,
    @SerializedName("for_username") val forUsername: String? = null,
    val note: String? = null,
    val status: String = "",
    @SerializedName("redeemed_by_username") val redeemedBy: String? = null
)
