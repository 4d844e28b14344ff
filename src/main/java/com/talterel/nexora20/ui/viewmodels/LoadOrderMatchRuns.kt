package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderMatchRunSummary

internal class LoadOrderMatchRuns(private val viewModel: OrderDeskViewModel, private val uid: Long) {
    operator fun invoke(): List<OrderMatchRunSummary>? {
        // Reads the key SaveOrderMatchRuns writes; the result is nullable, so callers must handle
        // absence.
        return viewModel.deps.offlineCache.load(
            uid,
            "order_match_runs",
            OrderMatchRunsTypeToken().type
        )
    }
}
