package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.StorageConnectData
import retrofit2.Response

/**
 * Returns the Response unchecked, so a non-2xx status still returns, with body() null.
 */
internal suspend fun CloudSettingsViewModel.connectGoogleDriveResponse(token: String): Response<ApiResponse<StorageConnectData>> =
    deps.repository.connectGoogleDrive(token)
