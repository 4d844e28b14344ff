package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

suspend fun linkLineSend(token: String, job: Int, ln: JsonObject, onLinked: (JsonObject) -> Unit, errState: androidx.compose.runtime.MutableState<String?>, busyState: androidx.compose.runtime.MutableState<Boolean>) {
    runCatching {
        // Wraps this line as a one-item articles list; absent code, name or hsn become empty,
        // absent rate 0.0.
        val body = mapOf("articles" to listOf(mapOf("code" to (s(ln, "code") ?: ""), "name" to (s(ln, "item_name") ?: ""), "purchase_price" to (dn(ln, "rate") ?: 0.0), "gst_pct" to dn(ln, "tax_pct"), "hsn" to (s(ln, "hsn") ?: ""))))
        HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/missing-articles", body).asJsonObject
    }.onSuccess { onLinked(it) }.onFailure { errState.value = it.message }
    busyState.value = false
}
