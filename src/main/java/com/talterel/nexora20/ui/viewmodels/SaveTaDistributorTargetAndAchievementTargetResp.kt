package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaDistributorTargetSaveData
import com.talterel.nexora20.data.model.TaDistributorTargetSaveRequest
import retrofit2.Response

/**
 * A negative target is sent as 0.0. The name and nick are not trimmed here, so the caller passes
 * them already cleaned.
 */
internal suspend fun BdOperationsViewModel.saveTaDistributorTargetAndAchievementTargetResp(
    token: String,
    yearId: Long,
    name: String,
    targetRupees: Double,
    nickClean: String?
): Response<ApiResponse<TaDistributorTargetSaveData>> =
    deps.repository.saveTaDistributorTarget(
        token,
        yearId,
        TaDistributorTargetSaveRequest(
            distributorName = name,
            targetRupees = targetRupees.coerceAtLeast(0.0),
            nick = nickClean
        )
    )
