package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * distributorId is passed by name, so a null value goes through unchanged.
 */
internal suspend fun exportMasterRetailersResp(
    model: BdOperationsViewModel,
    token: String,
    distributorId: Long?,
): Response<ResponseBody> =
    // The second parameter keeps its default value.
    model.deps.repository.exportMasterRetailers(token, distributorId = distributorId)
