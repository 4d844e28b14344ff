package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoRequest
import retrofit2.Response

internal suspend fun BdOperationsViewModel.updatePersonalTodoResp(
    token: String,
    id: Long,
    request: PersonalTodoRequest,
): Response<ApiResponse<PersonalTodo>> =
    deps.repository.updatePersonalTodo(token, id, request)
