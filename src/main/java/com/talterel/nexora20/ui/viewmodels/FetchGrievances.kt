package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.GrievanceListResponse
import retrofit2.Response

internal class FetchGrievances(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
) {
    /**
     * Suspends, so it must run in a coroutine; token passes through unchanged.
     */
    suspend fun execute(): Response<GrievanceListResponse> =
        viewModel.deps.repository.getGrievances(token)
}
