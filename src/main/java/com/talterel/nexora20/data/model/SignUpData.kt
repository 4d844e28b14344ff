package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Tokens and the new account's identity; any field may be absent.
 */
data class SignUpData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("workspace_id") val workspaceId: String? = null,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("role") val role: String? = null,
)
