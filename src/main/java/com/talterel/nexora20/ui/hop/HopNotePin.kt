package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Pin or unpin a note; closes the note. */
internal suspend fun togglePinNote(
    token: String, note: JsonObject, pinned: Boolean,
    viewing: MutableState<JsonObject?>, reload: MutableIntState,
    err: MutableState<String?>,
) {
    runCatching {
        // Sends the inverse of pinned, so pinned must hold the current state or the toggle repeats
        // it.
        HopJsonApi.patch(token, "/api/v1/hop/notes/${note["id"].asLong}",
            mapOf("pinned" to !pinned))
    }.onSuccess { viewing.value = null; reload.intValue++ }
        .onFailure { err.value = it.message }
}
