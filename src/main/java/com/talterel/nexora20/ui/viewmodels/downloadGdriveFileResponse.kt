package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Returns an unread ResponseBody, which the caller must consume and close.
 */
suspend fun CloudSettingsViewModel.downloadGdriveFileResponse(token: String, fileId: String): Response<ResponseBody> =
    deps.repository.downloadStorageFile(token, fileId)
