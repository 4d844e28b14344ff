package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

import kotlinx.coroutines.delay

internal suspend fun loadCommissionPreview(
    spNamed: List<SalespersonRow>,
    offCtx: Context,
    spPreview: MutableState<JsonObject?>,
    spBody: Map<String, Any>,
) {
    // No named salespeople means no request; the preview is cleared at once.
    if (spNamed.isEmpty()) { spPreview.value = null; return }
    delay(500)  // debounce
    val tok = NexoraAppGraph.tokenManager(offCtx).peekAccessToken() ?: return
    val res = runCatching { HopJsonApi.post(tok, "/api/v1/hop/commission/preview", spBody).asJsonObject }
    // A failed request clears the preview, but a missing token returns early above and keeps the
    // old one.
    spPreview.value = res.getOrNull()
}
