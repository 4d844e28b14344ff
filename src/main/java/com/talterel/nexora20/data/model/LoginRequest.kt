package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * deviceName may be null; Gson then leaves the key out.
 */
data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_name") val deviceName: String? = null,
)
