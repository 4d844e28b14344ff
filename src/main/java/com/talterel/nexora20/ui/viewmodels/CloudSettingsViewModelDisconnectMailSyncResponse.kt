package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Callers must check isSuccessful before reading the returned map from body().
 */
internal suspend fun CloudSettingsViewModel.disconnectMailSyncResponse(token: String): Response<ApiResponse<Map<String, String>>> =
    deps.repository.disconnectMailSync(token)
