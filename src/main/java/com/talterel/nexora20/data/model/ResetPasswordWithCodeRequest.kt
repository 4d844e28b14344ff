package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson body with snake_case keys, e.g. newPassword is sent as new_password.
 */
data class ResetPasswordWithCodeRequest(
    @SerializedName("username") val username: String,
    @SerializedName("code") val code: String,
    @SerializedName("new_password") val newPassword: String,
)
