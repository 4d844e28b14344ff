package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FyOverviewResponse
import retrofit2.Response

internal class FetchFyOverview(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
) {
    suspend fun execute(): Response<FyOverviewResponse> {
        // Only the token is sent; callers check the returned Response themselves.
        return viewModel.deps.repository.getFyOverview(token)
    }
}
