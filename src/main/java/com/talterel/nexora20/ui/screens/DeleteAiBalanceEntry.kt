package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

suspend fun deleteAiBalanceEntry(
    ctx: Context,
    id: Long,
    data: MutableState<JsonObject?>,
    err: MutableState<String?>,
) {
    // With no stored token the request is still sent.
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
    // Any failure, including a reply that is not a JSON object, leaves data untouched and sets
    // err.
    runCatching { HopJsonApi.delete(tok, "/api/v1/admin/ai-balance/entries/$id").asJsonObject }
        .onSuccess {
            data.value = it
            err.value = null
        }
        .onFailure { err.value = it.message }
}
