package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodoListData

import retrofit2.Response

suspend fun BdOperationsViewModel.fetchPersonalTodoList(
    token: String
): Response<ApiResponse<PersonalTodoListData>> = deps.repository.listPersonalTodos(token)
