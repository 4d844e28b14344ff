package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonElement

/** Fetch the preview result without applying it. Errors surface in [err]. */
suspend fun bulkUpdatePreview(
    tok: String,
    gst: MutableState<String>,
    unit: MutableState<String>,
    hsn: MutableState<String>,
    newCat: MutableState<String>,
    salePct: MutableState<String>,
    buyPct: MutableState<String>,
    mrpPct: MutableState<String>,
    picked: MutableState<Set<String>>,
    category: MutableState<String>,
    preview: MutableState<JsonElement?>,
    err: MutableState<String?>,
) {
    runCatching {
        // The body is built the same way as for apply, but with apply = false so the server only
        // reports the would-be result. On failure the earlier preview is kept and err is not
        // cleared on success.
        val body = bulkUpdateBody(gst, unit, hsn, newCat, salePct, buyPct, mrpPct, picked, category, apply = false)
        HopJsonApi.post(tok, "/api/v1/hop/utilities/bulk-update-items", body)
    }.onSuccess { preview.value = it }.onFailure { err.value = it.message }
}
