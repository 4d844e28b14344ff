package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import retrofit2.Response

class MarkPersonalTodoHoldResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val id: Long
) {
    /**
     * A failed hold shows only in the returned Response; nothing here throws on HTTP errors.
     */
    suspend operator fun invoke(): Response<ApiResponse<PersonalTodo>> {
        return viewModel.deps.repository.markPersonalTodoHold(token, id)
    }
}
