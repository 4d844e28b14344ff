package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Posts an action for a statement line, then moves on to the next line not in the books. */
internal suspend fun postBankStatementLine(
    token: String, sid: Long, path: String, body: Map<String, Any?>,
    open: MutableState<JsonObject?>, picked: MutableState<Set<Long>>, tab: MutableState<String>,
    lineWin: MutableState<Long?>, msg: MutableState<String?>, lid: Long,
    err: MutableState<String?>, busy: MutableState<String?>,
) {
    // On failure lineWin returns to lid, keeping the same line open.
    runCatching { HopJsonApi.post(token, "/api/v1/hop/bank-statements/$sid/$path", body).asJsonObject }
        .onSuccess { json ->
            showStatement(open, picked, tab, json)
            // This tab is set on every save, because the next line comes from not_in_books.
            tab.value = "not_in_books"
            val next = a(json, "lines").map { it.asJsonObject }
                .firstOrNull { s(it, "status") == "not_in_books" }
            // This is null when no line remains, which clears the line window.
            lineWin.value = next?.let { l(it, "id") }
            msg.value = if (next == null) "Every line is done" else "Saved — next line"
        }
        .onFailure { err.value = it.message; lineWin.value = lid }
    busy.value = null
}
