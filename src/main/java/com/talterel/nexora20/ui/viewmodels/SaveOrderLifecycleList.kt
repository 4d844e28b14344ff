package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderLifecycleListItem

/**
 * Lifecycle items are saved under "order_lifecycle", and LoadOrderLifecycleList must read the same
 * key.
 */
internal class SaveOrderLifecycleList(
    private val viewModel: OrderDeskViewModel,
    private val uid: Long?,
    private val list: List<OrderLifecycleListItem>
) {
    operator fun invoke() {
        viewModel.deps.offlineCache.save(uid ?: 0L, "order_lifecycle", list)
    }
}
