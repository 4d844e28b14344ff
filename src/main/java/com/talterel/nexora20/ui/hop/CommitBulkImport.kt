package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.google.gson.JsonObject

internal suspend fun commitBulkImport(
    token: String,
    job: Int,
    unticked: SnapshotStateMap<String, Boolean>,
    checked: SnapshotStateMap<String, Boolean>,
    resultState: MutableState<JsonObject?>,
    p: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching {
        // Unticked rows are sent as "skip"; ticked rows that were not
        // unticked are sent as "only".
        val skip = unticked.filter { it.value }.keys.toList()
        // A key that is both checked and unticked goes only into skip, so no row appears in both
        // lists.
        val only = checked.filter { it.value && unticked[it.key] != true }.keys.toList()
        HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/commit",
            mapOf("skip" to skip, "only" to only)).asJsonObject
    }.onSuccess {
        resultState.value = it
        // The preview is cleared only on success; a failed commit keeps it in place so it can be
        // sent again.
        p.value = null
    }.onFailure { err.value = it.message }
    busy.value = null
}
