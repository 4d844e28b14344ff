package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Unlike the delete helpers, name is passed on untrimmed and bytes unchanged.
 */
internal suspend fun downloadStatementOfAccountExcelResp(
    model: BdOperationsViewModel,
    token: String,
    bytes: ByteArray,
    name: String,
): Response<ResponseBody> =
    model.deps.repository.downloadStatementOfAccountExcel(token, bytes, name)
