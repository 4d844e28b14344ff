package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch

internal suspend fun saveCallListBatches(
    model: BdOperationsViewModel,
    uid: Long?,
    list: List<CallListBatch>,
) {
    // uid may be null here, though the cached fetch requires one.
    model.deps.offlineCache.save(uid, "call_list_batches", list)
}
