package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PersonalTodoSummary

internal class SaveTodoSummary(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
    private val data: PersonalTodoSummary
) {
    suspend operator fun invoke() {
        // This key must match the one LoadTodoSummaryCache reads, and entries are stored per uid.
        viewModel.deps.offlineCache.save(uid, "todo_summary", data)
    }
}
