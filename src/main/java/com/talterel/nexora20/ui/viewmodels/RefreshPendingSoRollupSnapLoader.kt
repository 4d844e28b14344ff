package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.ui.screens.PendingSoRollupSnapshot

/**
 * Callers must pass a non-null uid; the null assertion below throws otherwise.
 */
internal class RefreshPendingSoRollupSnapLoader(private val model: OrderDeskViewModel, private val uid: Long?) {

    suspend fun load(): PendingSoRollupSnapshot? {
        val offlineCache: OfflineSnapshotCache = model.deps.offlineCache
        return offlineCache.load(
            uid!!,
            "pending_so_rollup",
            object : TypeToken<PendingSoRollupSnapshot>() {}.type
        )
    }
}
