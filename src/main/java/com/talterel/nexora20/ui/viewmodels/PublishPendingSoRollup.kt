package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.screens.PendingSoRollupSnapshot

internal fun OrderDeskViewModel.publishPendingSoRollup(
    uid: Long?,
    signature: String,
    buckets: List<PendingSoDistributorBucket>,
) {
    // Shares the "pending_so_rollup" key with savePendingSoRollup; both store signature plus
    // buckets.
    deps.offlineCache.save(
        uid ?: 0L,
        "pending_so_rollup",
        PendingSoRollupSnapshot(signature, buckets)
    )
}
