package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.MailSyncPollResult
import retrofit2.Response

/**
 * resetHistory is passed through unchanged; the caller checks the Response status.
 */
suspend fun CloudSettingsViewModel.pollMailSyncResponse(token: String, resetHistory: Boolean): Response<ApiResponse<MailSyncPollResult>> =
    deps.repository.pollMailSync(token, resetHistory)
