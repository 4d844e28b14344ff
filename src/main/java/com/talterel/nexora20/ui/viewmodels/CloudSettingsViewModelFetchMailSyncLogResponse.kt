package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.MailSyncLogList
import retrofit2.Response

/**
 * Suspends, so call it from a coroutine and check isSuccessful before using body().
 */
internal suspend fun CloudSettingsViewModel.fetchMailSyncLogResponse(
    token: String
): Response<ApiResponse<MailSyncLogList>> =
    deps.repository.getMailSyncLog(token)
