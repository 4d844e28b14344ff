package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun startBulkUpload(
    token: String,
    bytes: ByteArray,
    fileName: String,
    mime: String,
    kind: MutableState<String>,
    p: MutableState<JsonObject?>,
    checks: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    // Upload errors are caught and shown through err instead of being thrown to the caller.
    runCatching {
        HopBinApi.upload(token, "/api/v1/hop/dist/bulk/start", bytes, fileName, mime,
            mapOf("kind" to kind.value))
    }.onSuccess { setPreview(p, checks, it) }
        .onFailure { err.value = it.message }
    // Reset after either outcome so the busy marker never stays set.
    busy.value = null
}

/** Shows a new preview of the import; checks made on the earlier preview no longer hold. */
internal fun setPreview(p: MutableState<JsonObject?>, checks: MutableState<JsonObject?>, r: JsonObject) {
    p.value = r
    checks.value = null
}
