package com.talterel.nexora20.ui.viewmodels

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Returns the raw body unread; the caller checks success and closes it.
 */
internal suspend fun CloudSettingsViewModel.downloadPreview(token: String, fileId: String): Response<ResponseBody> =
    deps.repository.downloadStorageFile(token, fileId)
