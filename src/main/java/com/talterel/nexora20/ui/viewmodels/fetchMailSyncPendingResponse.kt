package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.MailSyncPendingList
import retrofit2.Response

/**
 * Returns the raw Response; the caller checks HTTP status and body.
 */
suspend fun CloudSettingsViewModel.fetchMailSyncPendingResponse(token: String): Response<ApiResponse<MailSyncPendingList>> =
    deps.repository.getMailSyncPending(token)
