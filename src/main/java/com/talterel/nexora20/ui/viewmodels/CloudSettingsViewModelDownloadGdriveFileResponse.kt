package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The caller owns the ResponseBody stream and must close it after reading.
 */
internal suspend fun CloudSettingsViewModel.downloadGdriveFileResponse(
    token: String,
    fileId: String
): Response<ResponseBody> = deps.repository.downloadStorageFile(token, fileId)
