package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaUpdateYearTargetData
import com.talterel.nexora20.data.model.TaUpdateYearTargetRequest
import retrofit2.Response

/**
 * A negative target is clamped to 0.0 before sending, and confirmBoth is passed through unchanged.
 */
internal suspend fun BdOperationsViewModel.saveTaFyManualTargetResp(
    token: String,
    yearId: Long,
    targetRupees: Double,
    confirmBoth: Boolean
): Response<ApiResponse<TaUpdateYearTargetData>> =
    deps.repository.updateTaYearTarget(
        token,
        yearId,
        TaUpdateYearTargetRequest(targetRupees = targetRupees.coerceAtLeast(0.0), confirmBoth = confirmBoth)
    )
