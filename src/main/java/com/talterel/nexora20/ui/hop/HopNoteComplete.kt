package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Mark a note as done, with an optional link; closes the note. */
internal suspend fun completeNote(
    token: String, note: JsonObject,
    replyBy: MutableState<String>, pick: MutableState<Pair<String, String>?>,
    viewing: MutableState<JsonObject?>, reload: MutableIntState,
    err: MutableState<String?>,
) {
    runCatching {
        // A blank name falls back to "User"; link is sent only when pick is set, its first as view
        // and second as label.
        val body = mapOf("done" to true, "done_by" to replyBy.value.trim().ifBlank { "User" }) +
            (pick.value?.let { mapOf("link" to mapOf("view" to it.first, "label" to it.second)) } ?: emptyMap())
        // The reply goes unused, since success closes the note.
        HopJsonApi.patch(token, "/api/v1/hop/notes/${note["id"].asLong}", body)
    }.onSuccess { viewing.value = null; reload.intValue++ }
        .onFailure { err.value = it.message }
}
