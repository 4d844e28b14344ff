package com.talterel.nexora20.ui.viewmodels.core

import android.content.Context
import com.talterel.nexora20.data.model.UserSession

interface NexoraAuthCoordinator {
    /**
     * Warm boot may have no session yet. Login always supplies one.
     */
    fun onWarmBootPreload(session: UserSession?, token: String?)
    fun onLoginSuccess(session: UserSession, token: String?)
    fun requestLogout()
    fun clearAllFeatureState(epoch: Int)
    fun storeAuthTokens(accessToken: String, refreshToken: String)
    fun getValidAccessToken(): String?
    fun clearAuthState(clearStoredTokens: Boolean)
    fun restoreBackupAuthForAutoDownload(context: Context): Boolean
    fun clearAutoDownloadBackupAuth(context: Context)
}
