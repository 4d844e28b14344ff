package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.OrderMatchRunDetail

/**
 * Reads the key fetchOrderMatchRunDetail writes; pairs runId with a possibly null detail.
 */
private fun OrderDeskViewModel.loadCachedRunDetail(runId: Long, uid: Long): Pair<Long, OrderMatchRunDetail?> =
    runId to deps.offlineCache.load(
        uid,
        OfflineSnapshotCache.orderMatchDetail(runId),
        OrderMatchRunDetailTypeToken.type
    )
