package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import retrofit2.Response

class MarkPersonalTodoDoneResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val id: Long
) {
    /**
     * Only sends the request; this class changes no view-model state, including the undo id.
     */
    suspend operator fun invoke(): Response<ApiResponse<PersonalTodo>> {
        return viewModel.deps.repository.markPersonalTodoDone(token, id)
    }
}
