package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PersonalTodo

internal class SaveTodos(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
    private val todos: List<PersonalTodo>
) {
    suspend operator fun invoke() {
        viewModel.deps.offlineCache.save(uid, "personal_todos", todos)
    }
}
