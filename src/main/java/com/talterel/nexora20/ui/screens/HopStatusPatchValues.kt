package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

private suspend fun patchHopStatusValues(
    ctx: Context,
    path: String,
    vals: SnapshotStateMap<String, String>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    busy.value = true
    err.value = null
    try {
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Please log in again")
        // Send a plain copy taken now, so edits to the state map while the request is in flight
        // never reach the body.
        HopJsonApi.patch(token, path, vals.toMap())
        onDone()
    } catch (e: Exception) {
        err.value = e.message ?: "Could not save"
    } finally {
        busy.value = false
    }
}
