package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpDay
import com.talterel.nexora20.data.model.PjpDayRequest
import retrofit2.Response

/**
 * Keyed by planDate; the raw response reaches the caller without any checks.
 */
internal suspend fun BdOperationsViewModel.savePjpDayResp(
    token: String,
    planDate: String,
    body: PjpDayRequest,
): Response<ApiResponse<PjpDay>> = deps.repository.upsertPjpDay(token, planDate, body)
