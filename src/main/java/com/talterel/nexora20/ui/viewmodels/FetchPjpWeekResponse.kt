package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpWeekData
import retrofit2.Response

/**
 * The value is forwarded unchanged, and no range check happens in this function.
 */
internal suspend fun BdOperationsViewModel.fetchPjpWeekResponse(token: String, clamped: Int): Response<ApiResponse<PjpWeekData>> =
    deps.repository.getPjpWeek(token, clamped)
