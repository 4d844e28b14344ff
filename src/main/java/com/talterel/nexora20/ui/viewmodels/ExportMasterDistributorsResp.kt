package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Takes no filter; only the token is passed to the repository.
 */
internal suspend fun exportMasterDistributorsResp(
    model: BdOperationsViewModel,
    token: String,
): Response<ResponseBody> =
    model.deps.repository.exportMasterDistributors(token)
