package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.screens.PendingSoRollupSnapshot

/**
 * Stores the server buckets and their signature under the fixed "pending_so_rollup" key for this
 * uid.
 */
internal fun OrderDeskViewModel.savePendingSoRollup(
    uid: Long?,
    signature: String,
    serverBuckets: List<PendingSoDistributorBucket>,
) {
    deps.offlineCache.save(
        uid ?: 0L,
        "pending_so_rollup",
        PendingSoRollupSnapshot(signature, serverBuckets)
    )
}
