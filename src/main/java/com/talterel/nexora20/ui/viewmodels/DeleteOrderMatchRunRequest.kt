package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * confirmAll is forwarded unchanged, and this wrapper adds no confirmation step.
 */
internal suspend fun OrderDeskViewModel.requestDeleteOrderMatchRun(
    token: String,
    runId: Long,
    confirmAll: Boolean
): Response<ApiResponse<Any>> = deps.repository.deleteOrderMatchRun(token, runId, confirmAll)
