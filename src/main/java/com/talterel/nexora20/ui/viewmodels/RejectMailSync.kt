package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Rejects a pending mail-sync entry on the server.
 */
internal suspend fun CloudSettingsViewModel.rejectMailSync(token: String, id: Long)
        : Response<ApiResponse<Map<String, String>>> = deps.repository.rejectMailSyncPending(token, id)
