package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * The id is forwarded unchanged, with no local check that it exists.
 */
internal suspend fun CloudSettingsViewModel.deleteAskNexoraTroubleshootResp(
    token: String,
    id: Long
): Response<ApiResponse<Any>> =
    deps.repository.deleteAskNexoraTroubleshoot(token, id)
