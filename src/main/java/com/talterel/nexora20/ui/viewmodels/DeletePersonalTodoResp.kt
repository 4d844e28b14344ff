package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Returns the raw Response, and the body's data is typed as Any.
 */
internal suspend fun BdOperationsViewModel.deletePersonalTodoResp(token: String, id: Long): Response<ApiResponse<Any>> =
    deps.repository.deletePersonalTodo(token, id)
