package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

internal suspend fun briefReplySave(
    context: Context,
    q: JsonObject,
    text: MutableState<String>,
    onSaved: () -> Unit,
    err: MutableState<String?>,
) {
    val tm = NexoraAppGraph.tokenManager(context)
    val tok = tm.peekAccessToken() ?: return
    // onSaved runs only when the post succeeds; otherwise err gets the exception message.
    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/ask-nexora/brief/questions/${wl(q, "id")}/reply",
            mapOf("text" to text.value.trim()),
        )
    }.onSuccess { onSaved() }.onFailure { e ->
        err.value = e.message
    }
}
