package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Bulk-deletes the picked Sales Orders and CI party transactions; a note summarises the result. */
internal suspend fun bulkDeleteOrders(
    sIds: List<Long>, cIds: List<Long>, token: String,
    pickSo: SnapshotStateMap<Long, Boolean>, pickCi: SnapshotStateMap<Long, Boolean>,
    err: androidx.compose.runtime.MutableState<String?>, note: androidx.compose.runtime.MutableState<String?>,
    selecting: androidx.compose.runtime.MutableState<Boolean>, deleting: androidx.compose.runtime.MutableState<Boolean>,
    reload: androidx.compose.runtime.MutableIntState,
) {
    val parts = mutableListOf<String>()
    // The two deletes run independently. A failed SO delete still lets the CI delete run, and a
    // later failure overwrites err.
    if (sIds.isNotEmpty()) {
        runCatching { HopJsonApi.post(token, "/api/v1/hop/dist/so/bulk-delete",
            mapOf("ids" to sIds)).asJsonObject }
            .onSuccess { parts += "${i(it, "deleted")} SO deleted" }
            .onFailure { err.value = it.message }
    }
    if (cIds.isNotEmpty()) {
        runCatching { HopJsonApi.post(token, "/api/v1/hop/party-transactions/bulk-delete",
            mapOf("ids" to cIds)).asJsonObject }
            .onSuccess {
                // The skipped count is appended only when nonzero.
                val moved = i(it, "deleted"); val skipped = arr(it, "skipped").size
                parts += "$moved CI to the Recycle bin${if (skipped > 0) " ($skipped could not be deleted)" else ""}"
            }
            .onFailure { err.value = it.message }
    }
    // With no parts, from empty lists or failed calls, note becomes null instead of an empty
    // string.
    note.value = parts.joinToString(" · ").ifBlank { null }
    pickSo.clear(); pickCi.clear(); selecting.value = false; deleting.value = false; reload.intValue = reload.intValue + 1
}
