package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.StorageSpreadsheetPreview
import retrofit2.Response

/**
 * Returns the Response unchecked; callers handle error codes and a null body.
 */
internal suspend fun CloudSettingsViewModel.fetchStoragePreview(
    token: String,
    fileId: String
): Response<ApiResponse<StorageSpreadsheetPreview>> =
    deps.repository.getStorageFilePreview(token, fileId)
