package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * id and userId read as 0 when their keys are absent; nullable fields stay null.
 */
data class LoginRequest(
    val id: Long = 0,
    @SerializedName("user_id") val userId: Long = 0,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("device_label") val deviceLabel: String? = null,
    @SerializedName("requested_at") val requestedAt: String? = null,
)
