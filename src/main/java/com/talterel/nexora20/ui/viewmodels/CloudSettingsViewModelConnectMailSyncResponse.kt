package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.StorageConnectData
import retrofit2.Response

/**
 * The caller checks isSuccessful, then reads StorageConnectData from body().
 */
internal suspend fun CloudSettingsViewModel.connectMailSyncResponse(token: String): Response<ApiResponse<StorageConnectData>> =
    deps.repository.connectMailSync(token)
