package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopPhotoProduct

internal suspend fun findByPhoto(
    context: Context,
    jpg: ByteArray,
    photoMatches: MutableState<List<JsonObject>>,
    error: MutableState<String?>,
) {
    // Without a token, returns without touching matches or error.
    val tok = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    // A failure keeps the previous matches and only sets the error.
    runCatching { HopPhotoProduct.match(tok, jpg) }
        .onSuccess { photoMatches.value = it }
        .onFailure { error.value = it.message }
}
