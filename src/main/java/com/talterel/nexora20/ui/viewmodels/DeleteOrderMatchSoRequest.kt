package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * runId and so are forwarded unchanged, and callers must inspect the returned Response.
 */
internal suspend fun OrderDeskViewModel.requestDeleteOrderMatchSo(
    token: String,
    runId: Long,
    so: String
): Response<ApiResponse<Any>> = deps.repository.deleteOrderMatchSo(token, runId, so)
