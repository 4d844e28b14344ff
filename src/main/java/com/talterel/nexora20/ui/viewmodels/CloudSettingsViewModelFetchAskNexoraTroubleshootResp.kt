package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.AskNexoraTroubleshootListData
import retrofit2.Response

/**
 * Only the token is sent, with no paging arguments; the caller checks isSuccessful first.
 */
internal suspend fun CloudSettingsViewModel.fetchAskNexoraTroubleshootResp(
    token: String
): Response<ApiResponse<AskNexoraTroubleshootListData>> =
    deps.repository.listAskNexoraTroubleshoot(token)
