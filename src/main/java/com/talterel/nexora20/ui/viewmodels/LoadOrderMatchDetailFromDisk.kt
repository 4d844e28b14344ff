package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.OrderMatchRunDetail

/**
 * TypeToken gives Gson the Type to rebuild the cached report; callers must handle null.
 */
internal fun OrderDeskViewModel.loadOrderMatchDetailFromDisk(uid: Long, runId: Long): OrderMatchRunDetail? =
        deps.offlineCache.load(
            uid,
            OfflineSnapshotCache.orderMatchDetail(runId),
            object : TypeToken<OrderMatchRunDetail>() {}.type,
        )
