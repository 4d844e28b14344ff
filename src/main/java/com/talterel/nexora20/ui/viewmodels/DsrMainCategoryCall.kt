package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DsrMainCategoriesResponse
import retrofit2.Response

/** Adds a DSR main category; the name is trimmed before sending. */
internal class DsrMainCategoryCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val name: String,
) {
    /**
     * Trimming happens here rather than in the caller, so untrimmed input never reaches the
     * repository.
     */
    suspend operator fun invoke(): Response<DsrMainCategoriesResponse> =
        viewModel.deps.repository.addDsrMainCategory(token, name.trim())
}
