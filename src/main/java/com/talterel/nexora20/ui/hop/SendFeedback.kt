package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun sendFeedback(
    ctx: Context,
    screen: String,
    image: ByteArray?,
    kind: MutableState<String>,
    text: MutableState<String>,
    withShot: MutableState<Boolean>,
    ticket: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // The picked image goes out only while withShot is on; otherwise null is sent.
        HopFeedback.send(
            ctx, kind.value, text.value, screen,
            if (withShot.value) image else null,
        )
    }.onSuccess { ticket.value = it }
        .onFailure { err.value = it.message ?: "Could not send" }
    // Cleared after either outcome, since runCatching keeps a failure from skipping this line.
    busy.value = false
}
