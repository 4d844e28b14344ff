package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary
import kotlinx.coroutines.CoroutineScope

internal class SaveFilledOrdersToCache(
    private val model: OrderDeskViewModel,
    private val uid: Long?,
    private val list: List<FilledOrderSummary>,
) {
    operator fun invoke(scope: CoroutineScope) {
        // The key must match the "filled_orders" key LoadCachedFilledOrders reads, or cached lists
        // are never found.
        model.deps.offlineCache.save(uid ?: 0L, "filled_orders", list)
    }
}
