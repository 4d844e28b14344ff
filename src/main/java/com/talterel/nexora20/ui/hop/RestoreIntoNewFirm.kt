package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// does the actual restore to the server, then cleans up state
suspend fun restoreIntoNewFirm(
    b: ByteArray,
    name: MutableState<String>,
    token: String,
    done: MutableState<JsonObject?>,
    preview: MutableState<JsonObject?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // The entered name is sent trimmed.
        val filled = name.value.trim()
        restoreSend(token, "/api/v1/hop/firms/restore", b, filled)
    }.onSuccess {
        done.value = it
        preview.value = null; msg.value = null
    }.onFailure {
        msg.value = it.message
        // The preview is dropped on failure too, so the user has to pick the file again.
        preview.value = null
    }
    // Reached after either outcome, so busy never stays true.
    busy.value = false
}
