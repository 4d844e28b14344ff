package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph

internal suspend fun briefAddEmailSave(
    context: Context,
    email: MutableState<String>,
    exp: MutableState<String>,
    note: MutableState<String>,
    onSaved: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val tm = NexoraAppGraph.tokenManager(context)
    // Without an access token nothing is sent, and busy and err stay as they are.
    val tok = tm.peekAccessToken() ?: return
    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/ask-nexora/brief/emails",
            buildMap<String, Any?> {
                put("email", email.value.trim())
                // A blank expiry date is sent as null
                put(
                    "expires_on",
                    exp.value.trim().ifBlank { null },
                )
                put("note", note.value.trim())
            },
        )
    }.onSuccess { onSaved() }.onFailure { e ->
        err.value = e.message
    }
    // Cleared after either outcome, so the form is re-enabled whether the save succeeded or
    // failed.
    busy.value = false
}
