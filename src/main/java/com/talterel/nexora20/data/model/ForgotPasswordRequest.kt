package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only username and new_password must be given; the other fields default to null.
 */
data class ForgotPasswordRequest(
    @SerializedName("username") val username: String,
    @SerializedName("secret_answer") val secretAnswer: String? = null,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("new_password") val newPassword: String,
    @SerializedName("code") val code: String? = null
)
