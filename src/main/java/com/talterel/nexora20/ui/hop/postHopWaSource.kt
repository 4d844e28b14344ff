package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun postHopWaSource(
    token: () -> String,
    pending: WaPending,
    ctx: Context,
    err: MutableState<String?>,
    note: MutableState<String?>,
) {
    runCatching {
        HopJsonApi.post(
            token(),
            "/api/v1/hop/wa/source",
            mapOf("chat" to pending.chat, "purpose" to "expenses"),
        )
    }
        .onSuccess {
            // Import starts only after the chat is recorded as the expenses source; if that post
            // fails, err gets the exception message, which may be null.
            runImport(ctx, err, note, pending)
        }
        .onFailure { err.value = it.message }
}
