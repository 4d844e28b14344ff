package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

private suspend fun deleteHopStatus(
    ctx: Context,
    path: String,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    busy.value = true
    try {
        // A missing access token fails like any other error, so the user sees the message and busy
        // is cleared.
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Please log in again")
        HopJsonApi.delete(token, path)
        onDone()
    } catch (e: Exception) {
        err.value = e.message ?: "Could not delete"
    } finally {
        busy.value = false
    }
}
