package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMasterUploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Forwards the file part and form fields as given; callers inspect the returned response.
 */
internal suspend fun HopViewModel.requestArticleMasterUpload(
    token: String,
    filePart: MultipartBody.Part,
    fields: Map<String, RequestBody>,
): Response<ArticleMasterUploadResponse> = deps.repository.uploadArticleMaster(token, filePart, fields)
