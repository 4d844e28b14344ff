package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * All fields default, so an absent valid key reads as false.
 */
data class InviteCheck(
    val valid: Boolean = false,
    val status: String? = null,
    val role: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
)
