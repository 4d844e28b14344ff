package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.PjpMonthData

/**
 * Snapshots are keyed per uid and per month, so months never share an entry.
 */
internal suspend fun BdOperationsViewModel.savePjpMonthSnapshot(uid: Long, ym: String, data: PjpMonthData) {
    deps.offlineCache.save(uid, OfflineSnapshotCache.pjpMonth(ym), data)
}
