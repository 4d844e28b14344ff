package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Returns the raw Response; planDate is passed without trimming or checking.
 */
internal suspend fun BdOperationsViewModel.clearPjpDayResp(token: String, planDate: String): Response<ApiResponse<Map<String, Any>>> =
    deps.repository.clearPjpDay(token, planDate)
