package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoRequest
import retrofit2.Response

/**
 * Returns the raw Retrofit response unchecked; success and body handling fall to the caller.
 */
internal suspend fun BdOperationsViewModel.savePersonalTodoResp(
    token: String,
    request: PersonalTodoRequest,
): Response<ApiResponse<PersonalTodo>> =
    deps.repository.createPersonalTodo(token, request)
