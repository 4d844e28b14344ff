package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderLifecycleListItem

internal class LoadOrderLifecycleList(private val viewModel: OrderDeskViewModel, private val uid: Long) {
    operator fun invoke(): List<OrderLifecycleListItem>? {
        // Reads the key SaveOrderLifecycleList writes; the result is nullable, so callers must
        // handle absence.
        return viewModel.deps.offlineCache.load(
            uid,
            "order_lifecycle",
            OrderLifecycleListTypeToken().type
        )
    }
}
