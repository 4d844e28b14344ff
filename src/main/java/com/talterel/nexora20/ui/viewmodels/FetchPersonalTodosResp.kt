package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodoListData
import retrofit2.Response

/**
 * bucketParam and status are always sent as given. Only category and q become null when blank, so
 * q = "  " sends no search filter.
 */
internal class FetchPersonalTodosResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val bucketParam: String?,
    private val status: String?,
    private val category: String?,
    private val q: String
) {
    // Blank category and query filters are sent as null.
    suspend operator fun invoke(): Response<ApiResponse<PersonalTodoListData>> =
        viewModel.deps.repository.listPersonalTodos(
            token,
            bucketParam,
            status,
            category?.takeIf(String::isNotBlank),
            q.takeIf(String::isNotBlank)
        )
}
