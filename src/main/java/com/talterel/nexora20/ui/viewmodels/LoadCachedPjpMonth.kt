package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.PjpMonthData

/**
 * The key must match the one savePjpMonthSnapshot builds for the same ym.
 */
internal suspend fun BdOperationsViewModel.loadCachedPjpMonth(uid: Long, ym: String): PjpMonthData? =
    deps.offlineCache.load(uid, OfflineSnapshotCache.pjpMonth(ym), PjpMonthDataTypeToken().type)
