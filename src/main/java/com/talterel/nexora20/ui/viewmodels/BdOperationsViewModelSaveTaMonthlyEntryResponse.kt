package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaMonthlySaveData
import com.talterel.nexora20.data.model.TaMonthlySaveRequest
import retrofit2.Response

/**
 * Trims the month and distributor name. A nick that is null or blank after trimming is sent as
 * null, never as an empty string.
 */
internal suspend fun saveTaMonthlyEntryResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    yearMonth: String,
    distributorName: String,
    amountRupees: Double,
    nick: String?,
): Response<ApiResponse<TaMonthlySaveData>> =
    viewModel.deps.repository.saveTaMonthly(
        token,
        TaMonthlySaveRequest(
            yearMonth = yearMonth.trim(),
            distributorName = distributorName.trim(),
            amountRupees = amountRupees,
            nick = nick?.trim()?.takeIf { it.isNotBlank() },
        ),
    )
