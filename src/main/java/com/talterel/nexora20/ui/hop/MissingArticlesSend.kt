package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

suspend fun missingArticlesSend(list: List<JsonObject>, off: SnapshotStateMap<Int, Boolean>, token: String, job: Int, onPreview: (JsonObject) -> Unit, onClose: () -> Unit, errState: androidx.compose.runtime.MutableState<String?>, busyState: androidx.compose.runtime.MutableState<Boolean>) {
    // off is keyed by index in list; only rows marked true are left out, so unset rows are sent.
    val picked = list.filterIndexed { i, _ -> off[i] != true }.map { ln ->
        mapOf<String, Any?>(
            "code" to (s(ln, "code") ?: ""),
            "name" to (s(ln, "name") ?: ""),
            "purchase_price" to (dn(ln, "purchase_price") ?: ""),
            "gst_pct" to (dn(ln, "gst_pct") ?: ""),
            "hsn" to (s(ln, "hsn") ?: ""),
        )
    }
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/missing-articles", mapOf("articles" to picked)).asJsonObject
    }.onSuccess { obj ->
        onPreview(obj)
        // The preview always updates; the dialog closes only when the server reports no errors,
        // otherwise they show one per line.
        if (strs(obj, "errors").isEmpty()) onClose()
        else errState.value = strs(obj, "errors").joinToString("\n")
    }.onFailure { errState.value = it.message }
    busyState.value = false
}
