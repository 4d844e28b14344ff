package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Drops both tokens only; workspace and profile keys stay stored.
 */
internal suspend fun MutablePreferences.invalidateAfterRefreshRejected() {
    this.remove(TokenManager.ACCESS_TOKEN_KEY)
    this.remove(TokenManager.REFRESH_TOKEN_KEY)
}
