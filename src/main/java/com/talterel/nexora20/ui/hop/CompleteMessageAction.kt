package com.talterel.nexora20.ui.hop

import android.content.Context

/** Posts the message through call(); success clears the box and reloads. */
suspend fun completeMessageAction(
    ctx: Context,
    onChanged: () -> Unit,
    id: Long,
    msg: androidx.compose.runtime.MutableState<String>,
    err: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    err.value = call(ctx) { base -> postTicketMessage(base, id, msg) }
    busy.value = false
    if (err.value == null) {
        // Cleared only after a successful post, so a failed post leaves the typed text in the box.
        msg.value = ""
        onChanged()
    }
}
