package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.GrievanceDistributorsResponse
import retrofit2.Response

internal class FetchGrievanceDistributors(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
) {
    /**
     * Returns the Response unwrapped; callers check success and read the body themselves.
     */
    suspend fun execute(): Response<GrievanceDistributorsResponse> =
        viewModel.deps.repository.getGrievanceDistributors(token)
}
