package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary
import kotlinx.coroutines.CoroutineScope

internal class LoadCachedFilledOrders(
    private val model: OrderDeskViewModel,
    private val uid: Long?,
) {
    operator fun invoke(scope: CoroutineScope): List<FilledOrderSummary>? {
        // uid must be non-null or the !! throws NullPointerException; the key matches
        // SaveFilledOrdersToCache.
        return model.deps.offlineCache.load(uid!!, "filled_orders", FetchFilledOrdersTypeToken.type)
    }
}
