package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

internal suspend fun fetchBulkAiColumns(
    token: String,
    job: Int,
    sh: JsonObject,
    roles: SnapshotStateMap<String,String>,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching {
        val b = mapOf("sig" to s(sh, "sig"))
        val j = HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/ai-columns", b).asJsonObject
        // With no roles object, roles stays as it is; returned keys overwrite matching entries and
        // other keys remain.
        obj(j, "roles")
    }.onSuccess { it?.entrySet()?.forEach { (k, v) -> roles[k] = v.asString } }
        .onFailure { err.value = it.message }
    busy.value = null
}
