package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DsrMarketVisitListResponse
import retrofit2.Response

internal class FetchDsrVisitsResponse(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val from: String?,
    private val to: String?,
    private val date: String?,
) {
    /**
     * Returns the Response unwrapped, so callers check success and body; from, to and date go
     * through unchanged.
     */
    suspend fun execute(): Response<DsrMarketVisitListResponse> =
        viewModel.deps.repository.listDsrMarketVisits(
            token,
            from,
            to,
            date
        )
}
