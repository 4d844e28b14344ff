package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodoSummary
import retrofit2.Response

internal class FetchPersonalTodoSummaryResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String
) {
    /**
     * Returns the raw Response, and a non-2xx status does not throw, so callers check isSuccessful
     * before reading the body.
     */
    suspend operator fun invoke(): Response<ApiResponse<PersonalTodoSummary>> =
        viewModel.deps.repository.getPersonalTodoSummary(token)
}
