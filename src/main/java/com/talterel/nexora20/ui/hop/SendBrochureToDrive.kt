package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendBrochureToDrive(
    token: String, msg: MutableState<String?>, reload: MutableIntState, err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // On success the message shows the server's sent count and reload is bumped. On failure only
    // the exception message is kept.
    runCatching { HopJsonApi.post(token, "/api/v1/hop/brochures/send-to-drive", emptyMap()).asJsonObject }
        .onSuccess { msg.value = "✓ ${i(it, "sent")} sent to Drive"; reload.intValue++ }
        .onFailure { err.value = it.message }
    // This runs after either branch, so busy is reset whether the post succeeded or failed.
    busy.value = false
}
