package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.DsrImportResult
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Both boolean flags are always true here, and callers inspect the raw Response status themselves.
 */
internal suspend fun BdOperationsViewModel.importDsrExcelResponse(token: String, filePart: MultipartBody.Part): Response<ApiResponse<DsrImportResult>> =
    deps.repository.importDsrMarketExcel(token, filePart, true, true)
