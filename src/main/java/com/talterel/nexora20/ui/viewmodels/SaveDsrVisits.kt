package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.DsrMarketVisit

internal class SaveDsrVisits(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
    private val cacheKey: String,
    private val list: List<DsrMarketVisit>,
) {
    fun execute() {
        // Key is built by dsrVisits(cacheKey), the same way LoadCachedDsrVisits builds it, so both
        // reach one entry.
        viewModel.deps.offlineCache.save(
            uid,
            OfflineSnapshotCache.dsrVisits(cacheKey),
            list
        )
    }
}
