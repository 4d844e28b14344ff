package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import retrofit2.Response

/**
 * All arguments are forwarded unchanged, and a null minutes is passed through as null.
 */
internal suspend fun snoozePersonalTodoResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    id: Long,
    preset: String?,
    minutes: Int?,
    reminderDatetime: String?,
): Response<ApiResponse<PersonalTodo>> =
    viewModel.deps.repository.snoozePersonalTodo(
        token,
        id,
        preset,
        minutes,
        reminderDatetime,
    )
