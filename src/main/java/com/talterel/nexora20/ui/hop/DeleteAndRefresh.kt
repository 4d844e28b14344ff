package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun deleteAndRefresh(
    kind: String,
    token: String,
    id: Long,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    soId: Long,
    d: MutableState<JsonObject?>,
    err: MutableState<String?>,
) {
    val o = runCatching {
        if (kind == "so") {
            // A single delete reuses the bulk endpoint with a one-element id list.
            HopJsonApi.post(token, "/api/v1/hop/dist/so/bulk-delete", mapOf("ids" to listOf(id)))
        } else {
            HopJsonApi.post(token, "/api/v1/hop/party-transactions/bulk-delete", mapOf("ids" to listOf(id)))
        }
    }
    o.onSuccess {
        onChanged()
        // A deleted order has no detail left to reload, so the view closes instead.
        if (kind == "so") {
            // The return below skips the final reset, so busy is cleared here.
            busy.value = false
            onClose()
            return
        }
        // Reload the order detail; keep the current one if the reload fails
        val det = runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/so/$soId/detail").asJsonObject }
        d.value = det.getOrNull() ?: d.value
    }.onFailure { err.value = it.message }
    busy.value = false
}
