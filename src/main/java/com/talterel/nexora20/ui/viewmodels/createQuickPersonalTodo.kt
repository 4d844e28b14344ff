package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoRequest

import retrofit2.Response

/**
 * The text is sent unchanged; trimming or blank checks belong to the caller.
 */
suspend fun BdOperationsViewModel.createQuickPersonalTodo(
    token: String,
    trimmed: String
): Response<ApiResponse<PersonalTodo>> = deps.repository.createPersonalTodo(token, PersonalTodoRequest(trimmed))
