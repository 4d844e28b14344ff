package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaManualCategoryCatalogData
import retrofit2.Response

/**
 * Only the name is trimmed; the token is passed on unchanged.
 */
internal suspend fun deleteTaManualCategoryResp(
    model: BdOperationsViewModel,
    token: String,
    name: String,
): Response<ApiResponse<TaManualCategoryCatalogData>> =
    model.deps.repository.deleteTaManualCategory(token, name.trim())
