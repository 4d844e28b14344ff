package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo

import retrofit2.Response

/**
 * Returns the raw response; status checks and list updates are left to callers.
 */
suspend fun BdOperationsViewModel.reopenPersonalTodoResponse(
    token: String,
    id: Long
): Response<ApiResponse<PersonalTodo>> = deps.repository.reopenPersonalTodo(token, id)
