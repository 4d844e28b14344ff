package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Delegates to the repository; yearId is passed on without any range check.
 */
internal suspend fun deleteTaYearResp(
    model: BdOperationsViewModel,
    token: String,
    yearId: Long,
): Response<ApiResponse<Map<String, Any?>>> =
    model.deps.repository.deleteTaYear(token, yearId)
