package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.ExecutiveHomeData
import retrofit2.Response

internal class FetchMyDayHomeResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String
) {
    /**
     * Returns the raw Response, and HTTP error codes do not throw, so callers must check
     * isSuccessful.
     */
    suspend operator fun invoke(): Response<ApiResponse<ExecutiveHomeData>> =
        viewModel.deps.repository.getExecutiveHome(token)
}
