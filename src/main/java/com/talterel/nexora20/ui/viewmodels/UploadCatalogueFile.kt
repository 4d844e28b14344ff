package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.StorageUploadResult
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Always passes "Catalogues" as the third argument; no size check happens here.
 */
internal suspend fun CloudSettingsViewModel.uploadCatalogueFile(
    token: String,
    filePart: MultipartBody.Part
): Response<ApiResponse<StorageUploadResult>> =
    deps.repository.uploadStorageFile(token, filePart, "Catalogues")
