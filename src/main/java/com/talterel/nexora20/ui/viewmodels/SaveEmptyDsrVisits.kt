package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.DsrMarketVisit

internal class SaveEmptyDsrVisits(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
    private val date: String,
) {
    fun execute() {
        // Writes an empty list under the DSR-visits key built from date, for this uid.
        viewModel.deps.offlineCache.save(
            uid,
            OfflineSnapshotCache.dsrVisits(date),
            emptyList<DsrMarketVisit>()
        )
    }
}
