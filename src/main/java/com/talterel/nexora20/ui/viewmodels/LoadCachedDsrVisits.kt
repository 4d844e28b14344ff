package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.DsrMarketVisit

internal class LoadCachedDsrVisits(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
    private val cacheKey: String,
) {
    /**
     * The anonymous TypeToken subclass keeps the List<DsrMarketVisit> element type, which erasure
     * would otherwise hide from Gson.
     */
    fun execute(): List<DsrMarketVisit>? = viewModel.deps.offlineCache.load(
        uid,
        OfflineSnapshotCache.dsrVisits(cacheKey),
        object : TypeToken<List<DsrMarketVisit>>() {}.type
    )
}
