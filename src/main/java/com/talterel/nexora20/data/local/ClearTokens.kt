package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes only session and profile keys; languages, drawer order, volume and reminder flag remain.
 */
internal suspend fun MutablePreferences.clearTokens() {
    this.remove(TokenManager.ACCESS_TOKEN_KEY)
    this.remove(TokenManager.REFRESH_TOKEN_KEY)
    this.remove(TokenManager.WORKSPACE_ID_KEY)
    this.remove(TokenManager.USER_ID_KEY)
    this.remove(TokenManager.USERNAME_KEY)
    this.remove(TokenManager.FULL_NAME_KEY)
    this.remove(TokenManager.EMAIL_KEY)
    this.remove(TokenManager.PHONE_KEY)
    this.remove(TokenManager.ROLE_KEY)
}
