package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.PersonalTodo

internal class LoadTodos(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * The TypeToken keeps the List element type through erasure, so cached entries come back as
     * PersonalTodo items when deserialized.
     */
    suspend operator fun invoke(): List<PersonalTodo>? =
        viewModel.deps.offlineCache.load(
            uid,
            "personal_todos",
            object : TypeToken<List<PersonalTodo>>() {}.type
        )
}
