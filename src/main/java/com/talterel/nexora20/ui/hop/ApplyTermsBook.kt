package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// Applies the picked articles' terms to the vendor's book and clears the selection.
internal suspend fun applyTermsBook(
    token: String, b: JsonObject,
    picked: MutableState<Set<Int>>, book: MutableState<JsonObject?>,
    msg: MutableState<String>, err: MutableState<String?>,
) {
    // Any thrown error only sets err, so book, msg and the selection stay as they were.
    runCatching {
        val vid = i(b, "vendor_id")
        HopJsonApi.post(token, "/api/v1/hop/dist/terms-book/$vid/apply",
            mapOf("ids" to picked.value.toList())).asJsonObject
    }.onSuccess { d ->
        book.value = d
        msg.value = "Saved PTR / ex-mill on ${i(d, "updated")} articles " +
            "(price history keeps the old)."
        // Cleared only on success, so after a failure the user can retry with the same articles.
        picked.value = emptySet()
    }.onFailure { err.value = it.message }
}
