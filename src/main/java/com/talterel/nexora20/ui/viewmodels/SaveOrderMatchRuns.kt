package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderMatchRunSummary

internal class SaveOrderMatchRuns(
    private val viewModel: OrderDeskViewModel,
    private val uid: Long?,
    private val list: List<OrderMatchRunSummary>
) {
    operator fun invoke() {
        // Key "order_match_runs" must match the one LoadOrderMatchRuns reads.
        viewModel.deps.offlineCache.save(uid ?: 0L, "order_match_runs", list)
    }
}
