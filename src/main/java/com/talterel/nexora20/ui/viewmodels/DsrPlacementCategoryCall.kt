package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DsrPlacementCategoriesResponse
import retrofit2.Response

/** Adds a DSR placement category; the name is trimmed before sending. */
internal class DsrPlacementCategoryCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val name: String,
) {
    /**
     * A name made only of whitespace is trimmed to an empty string before it reaches the
     * repository.
     */
    suspend operator fun invoke(): Response<DsrPlacementCategoriesResponse> =
        viewModel.deps.repository.addDsrPlacementCategory(token, name.trim())
}
