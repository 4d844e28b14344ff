package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun OrderDeskViewModel.fetchOrderMatchRunDetail(
    currentCoroutineContext: CoroutineScope,
    uid: Long?,
    runId: Long,
    token: String,
): OrderMatchRunDetail? {
    currentCoroutineContext.ensureActive()
    val detailResp = deps.apiWithWakeRetry(false) {
        fetchOrderMatchDetail(token, runId)
    }
    // Kept only on HTTP success with success not false; a null flag still passes.
    val run = detailResp.body()?.data?.run?.takeIf {
        detailResp.isSuccessful && detailResp.body()?.success != false
    }
    // Cached only with a known uid; returned either way.
    if (run != null && uid != null) {
        deps.offlineCache.save(uid, OfflineSnapshotCache.orderMatchDetail(runId), run)
    }
    return run
}
