package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTokens(
    accessToken: String,
    refreshToken: String,
    workspaceId: String,
) {
    set(TokenManager.ACCESS_TOKEN_KEY, TokenCrypt.seal(accessToken)!!)
    set(TokenManager.REFRESH_TOKEN_KEY, TokenCrypt.seal(refreshToken)!!)
    set(TokenManager.WORKSPACE_ID_KEY, workspaceId)
}
