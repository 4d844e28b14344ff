package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun undoSoMailImport(
    token: String,
    id: Long,
    messageState: MutableState<String>,
    itemsState: MutableState<List<JsonObject>>
) {
    // The POST must return before the message is set and the list reloaded; if it throws, neither
    // happens.
    withContext(Dispatchers.IO) {
        soMailCall(token, "POST", "/api/v1/so-mail/imports/$id/undo")
    }
    messageState.value = "Undone: SO matches and payment changes were removed."
    reload(itemsState, token)
}

/** Fetches the imported SO mails again and replaces the list. */
private suspend fun reload(itemsState: MutableState<List<JsonObject>>, token: String) {
    val j = withContext(Dispatchers.IO) { soMailCall(token, "GET", "/api/v1/so-mail/imports") }
    itemsState.value = j.getAsJsonObject("data")?.getAsJsonArray("items")
        ?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject } ?: emptyList()
}
