package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph

internal suspend fun briefAskSubmit(
    context: Context,
    question: MutableState<String>,
    reload: MutableIntState,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val tm = NexoraAppGraph.tokenManager(context)
    // Without a token the function returns before posting, leaving busy unchanged.
    val tok = tm.peekAccessToken() ?: return
    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/ask-nexora/brief/ask",
            mapOf("question" to question.value.trim()),
        )
    }.onSuccess {
        // The input is cleared only on success, so a failed question stays editable for a retry.
        question.value = ""
        // Bumping the counter triggers a reload of the question list
        reload.intValue = reload.intValue + 1
    }.onFailure { e ->
        err.value = e.message
    }
    busy.value = false
}
