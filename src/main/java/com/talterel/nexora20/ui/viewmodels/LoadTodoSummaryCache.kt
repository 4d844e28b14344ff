package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.PersonalTodoSummary

internal class LoadTodoSummaryCache(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * This uses the same uid and key as SaveTodoSummary. The result is nullable, so callers handle
     * an absent entry.
     */
    suspend operator fun invoke(): PersonalTodoSummary? =
        viewModel.deps.offlineCache.load(
            uid,
            "todo_summary",
            object : TypeToken<PersonalTodoSummary>() {}.type
        )
}
