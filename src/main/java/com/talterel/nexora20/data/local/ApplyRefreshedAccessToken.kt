package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.applyRefreshedAccessToken(accessToken: String, refreshToken: String?) {
    this[TokenManager.ACCESS_TOKEN_KEY] = TokenCrypt.seal(accessToken)!!
    // A null or blank refresh token leaves the stored refresh token unchanged.
    if (!refreshToken.isNullOrBlank()) {
        this[TokenManager.REFRESH_TOKEN_KEY] = TokenCrypt.seal(refreshToken)!!
    }
}
