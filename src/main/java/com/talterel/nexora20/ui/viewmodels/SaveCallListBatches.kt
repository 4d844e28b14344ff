package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch

internal suspend fun saveCallListBatches(
    model: BdOperationsViewModel,
    uid: Long,
    list: List<CallListBatch>,
) {
    // Same uid and key as the cached fetch reads.
    model.deps.offlineCache.save(uid, "call_list_batches", list)
}
