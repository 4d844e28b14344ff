package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpImportPreviewData
import okhttp3.MultipartBody
import retrofit2.Response

class ImportPjpPreviewResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val filePart: MultipartBody.Part
) {
    /**
     * Sends filePart to the preview endpoint; the raw Response comes back unchecked, so callers
     * must test success.
     */
    suspend operator fun invoke(): Response<ApiResponse<PjpImportPreviewData>> {
        return viewModel.deps.repository.previewPjpExcelImport(token, filePart)
    }
}
