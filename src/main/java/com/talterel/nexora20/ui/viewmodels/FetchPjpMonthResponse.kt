package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpMonthData
import retrofit2.Response

/**
 * Returns the raw Response, so callers check the HTTP status and body themselves.
 */
internal suspend fun BdOperationsViewModel.fetchPjpMonthResponse(token: String, ym: String): Response<ApiResponse<PjpMonthData>> =
    deps.repository.getPjpMonth(token, ym)
