package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Shared by login and token refresh; refresh may return no user.
 */
data class LoginData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("user") val user: UserProfileData? = null,
)
