package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.OrderMatchRunDetail

/** Persist a run's report in the offline cache so it can be shown again without a network round-trip. */
internal fun OrderDeskViewModel.saveOrderMatchDetail(
        uid: Long?,
        runId: Long,
        detail: OrderMatchRunDetail,
) {
    // Key must match loadOrderMatchDetailFromDisk's, or saved reports can never be read back.
    deps.offlineCache.save(uid ?: 0L, OfflineSnapshotCache.orderMatchDetail(runId), detail)
}
