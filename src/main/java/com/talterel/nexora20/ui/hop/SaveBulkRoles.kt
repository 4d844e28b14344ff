package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

internal suspend fun saveBulkRoles(
    token: String,
    job: Int,
    sh: JsonObject,
    roles: SnapshotStateMap<String,String>,
    onDone: (JsonObject) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching {
        // roles.toMap() sends a plain copy, so later edits to roles do not change this request.
        val b = mapOf("sig" to s(sh, "sig"), "roles" to roles.toMap())
        HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/roles", b).asJsonObject
    }.onSuccess { onDone(it) }
        .onFailure { err.value = it.message }
    // Cleared after success and failure alike, so the busy state always ends.
    busy.value = null
}
