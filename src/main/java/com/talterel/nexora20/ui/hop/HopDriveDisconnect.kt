package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Disconnects Google Drive; on success shows a message and bumps the reload counter. */
internal suspend fun disconnectDrive(
    token: String,
    msg: MutableState<String?>,
    reload: MutableIntState,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Sends an empty body. Any failure goes to fail() rather than propagating.
    runCatching { HopJsonApi.post(token, "/api/v1/hop/drive/disconnect", emptyMap<String,Any?>()) }
        .onSuccess { msg.value = "Google Drive disconnected"; reload.intValue++ }
        .onFailure { e -> fail(err, e) }
    // Cleared after both outcomes, since runCatching has already caught any error.
    busy.value = false
}

private fun fail(err: MutableState<String?>, e: Throwable) {
    err.value = e.message
}
