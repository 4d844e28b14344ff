package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Passes the raw Response through; the caller checks its status and unwraps the ApiResponse.
 */
internal suspend fun CloudSettingsViewModel.confirmMailSyncPendingResponse(
    token:         String,
    id:            Long,
    distributorId: Long,
): Response<ApiResponse<Map<String, String>>> =
    deps.repository.confirmMailSyncPending(token, id, distributorId)
