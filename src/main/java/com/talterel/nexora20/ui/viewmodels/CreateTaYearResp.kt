package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaCreateYearData
import com.talterel.nexora20.data.model.TaCreateYearRequest
import retrofit2.Response

/**
 * The label is trimmed before sending, and the request always carries 0.0 as its second value.
 */
internal suspend fun BdOperationsViewModel.createTaYearResp(
    token: String,
    yearLabel: String
): Response<ApiResponse<TaCreateYearData>> = deps.repository.createTaYear(
    token,
    TaCreateYearRequest(yearLabel.trim(), 0.0)
)
