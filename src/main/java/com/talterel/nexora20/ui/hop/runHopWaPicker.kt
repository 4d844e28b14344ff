package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun runHopWaPicker(
    uris: List<Uri>,
    err: MutableState<String?>,
    note: MutableState<String?>,
    busy: MutableState<String?>,
    ctx: Context,
    token: () -> String,
    askSource: MutableState<WaPending?>,
) {
    // Clear earlier messages so a new pick never shows a stale error or note.
    err.value = null
    note.value = null
    busy.value = "Getting ${uris.size} file(s)…"
    val p = pickWaPending(ctx, uris)
    // Busy is cleared before the null check, so a failed pick never leaves it set.
    busy.value = null
    if (p == null) {
        err.value =
            "Choose the chat file (.zip) exported from WhatsApp, or payment screenshots (photos)."
        return
    }
    beginSource(busy, token, askSource, ctx, err, note, p)
}
