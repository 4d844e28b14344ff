package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.CallListBatch

/**
 * The key must match saveCallListBatches; TypeToken keeps the list's element type for decoding.
 */
internal suspend fun fetchCallListBatchesCached(
    model: BdOperationsViewModel,
    uid: Long,
): List<CallListBatch>? =
    model.deps.offlineCache.load(
        uid,
        "call_list_batches",
        object : TypeToken<List<CallListBatch>>() {}.type,
    )
