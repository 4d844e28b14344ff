package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

private suspend fun patchHopStatusBody(
    ctx: Context,
    path: String,
    body: Map<String, Any?>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    busy.value = true
    // Clear any earlier error before trying, so a stale message doesn't stay beside a save that
    // then succeeds.
    err.value = null
    try {
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Please log in again")
        HopJsonApi.patch(token, path, body)
        onDone()
    } catch (e: Exception) {
        err.value = e.message ?: "Could not save"
    } finally {
        busy.value = false
    }
}
