package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

private suspend fun loadCatalog(ctx: Context, catalog: MutableState<List<JsonObject>>) {
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    // Any failure, including a reply that is not an array, is swallowed and the previous catalog
    // stays.
    runCatching {
        HopJsonApi.get(tok, "/api/v1/hop/products").asJsonArray.map { it.asJsonObject }
    }.onSuccess { list -> catalog.value = list }
}
