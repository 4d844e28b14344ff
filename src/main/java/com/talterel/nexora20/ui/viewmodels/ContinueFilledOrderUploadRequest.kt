package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderUploadResponse
import java.util.LinkedHashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Because fields is a LinkedHashMap, it iterates in the order the caller inserted the parts.
 */
internal suspend fun OrderDeskViewModel.requestFilledOrderUpload(
    token: String,
    filePart: MultipartBody.Part,
    fields: LinkedHashMap<String, RequestBody>
): Response<FilledOrderUploadResponse> = deps.repository.uploadFilledOrder(
    token = token,
    file = filePart,
    fields = fields
)
