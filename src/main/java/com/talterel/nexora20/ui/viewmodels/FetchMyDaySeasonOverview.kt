package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.SeasonOverviewResponse
import retrofit2.Response

internal class FetchMyDaySeasonOverview(
    private val viewModel: BdOperationsViewModel,
    private val token: String
) {
    /**
     * Returns the raw Response, and the body is null on error codes, so callers check isSuccessful
     * first.
     */
    suspend operator fun invoke(): Response<SeasonOverviewResponse> =
        viewModel.deps.repository.getFilledOrdersSeasonOverview(token)
}
