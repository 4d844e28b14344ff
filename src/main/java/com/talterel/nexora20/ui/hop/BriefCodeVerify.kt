package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph

internal suspend fun briefCodeVerify(
    context: Context,
    email: MutableState<String>,
    code: MutableState<String>,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val tm = NexoraAppGraph.tokenManager(context)
    val tok = tm.peekAccessToken() ?: return
    // onDone runs only after the post succeeds; a failure puts its message in err instead.
    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/ask-nexora/brief/verify",
            mapOf(
                "email" to email.value.trim(),
                "code" to code.value,
            ),
        )
    }.onSuccess { onDone() }.onFailure { e ->
        err.value = e.message
    }
    // Reached after success or failure, but not when the token is missing.
    busy.value = false
}
