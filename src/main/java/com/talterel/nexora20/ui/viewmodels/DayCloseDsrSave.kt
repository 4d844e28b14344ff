package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.DsrMarketVisit
import kotlinx.coroutines.CoroutineScope

// Caches the closed day's DSR visits (keyed by its yyyy-MM-dd prefix) with an empty distributor list.
internal fun BdOperationsViewModel.dayCloseDsrSave(uid: Long, closed: String): suspend CoroutineScope.() -> Unit = {
    deps.offlineCache.save(
        uid,
        OfflineSnapshotCache.dsrVisits(closed.take(10)),
        emptyList<DsrMarketVisit>()
    )
}
