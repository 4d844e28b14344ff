package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun pollBulkAiPreview(
    waiting: Int,
    token: String,
    job: Int,
    busy: MutableState<String?>,
    err: MutableState<String?>,
    setPreview: (JsonObject) -> Unit,
) {
    var left = waiting
    // Keeps reading while the number of waiting files goes down.
    while (left > 0) {
        // A failed request stores its message and ends polling.
        val r = runCatching {
            HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/read-ai", mapOf("n" to 3)).asJsonObject
        }.onFailure { err.value = it.message }.getOrNull() ?: break
        setPreview(r)
        val now = i(r, "files_waiting")
        // Stops unless the count falls, e.g. 5 then 5, so a stalled job cannot loop forever.
        if (now >= left) break
        left = now
    }
    busy.value = null
}
