package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaAddManualCategoryRequest
import com.talterel.nexora20.data.model.TaManualCategoryCatalogData
import retrofit2.Response

/** Adds a TA manual category; the name is trimmed before sending. */
internal class TaManualCategoryCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val name: String,
) {
    /**
     * The name is trimmed before it is wrapped in the request, and the raw Response is returned so
     * callers check success themselves.
     */
    suspend operator fun invoke(): Response<ApiResponse<TaManualCategoryCatalogData>> =
        viewModel.deps.repository.addTaManualCategory(token, TaAddManualCategoryRequest(name.trim()))
}
