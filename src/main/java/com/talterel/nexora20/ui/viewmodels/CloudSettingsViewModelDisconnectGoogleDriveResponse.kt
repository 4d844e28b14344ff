package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * The Response is returned as is; body() is null on non-2xx statuses.
 */
internal suspend fun CloudSettingsViewModel.disconnectGoogleDriveResponse(token: String): Response<ApiResponse<Map<String, String>>> =
    deps.repository.disconnectGoogleDrive(token)
