package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaDistributorTargetSaveData
import retrofit2.Response

/**
 * The name is trimmed before the call, so surrounding spaces never reach the delete request.
 */
internal suspend fun deleteTaDistributorTargetResp(
    model: BdOperationsViewModel,
    token: String,
    yearId: Long,
    distributorName: String,
): Response<ApiResponse<TaDistributorTargetSaveData>> =
    model.deps.repository.deleteTaDistributorTarget(token, yearId, distributorName.trim())
