package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaDistributorTargetSaveData
import com.talterel.nexora20.data.model.TaDistributorTargetSaveRequest
import retrofit2.Response

/**
 * The distributor name is trimmed, and a blank or whitespace-only nick is sent as null rather than
 * an empty string. The target amount is sent without clamping.
 */
internal suspend fun BdOperationsViewModel.saveTaDistributorTargetResp(
    token: String,
    yearId: Long,
    distributorName: String,
    targetRupees: Double,
    nick: String?
): Response<ApiResponse<TaDistributorTargetSaveData>> =
    deps.repository.saveTaDistributorTarget(
        token,
        yearId,
        TaDistributorTargetSaveRequest(
            distributorName = distributorName.trim(),
            targetRupees = targetRupees,
            nick = nick?.trim()?.takeIf { it.isNotEmpty() }
        )
    )
