package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Reopen a done note with a reason; it stays open with the updated note. */
internal suspend fun reopenNote(
    token: String, note: JsonObject,
    replyBy: MutableState<String>, why: MutableState<String>,
    viewing: MutableState<JsonObject?>, reload: MutableIntState,
    err: MutableState<String?>,
) {
    runCatching {
        // Sends done=false with the trimmed reason, which may be empty; a blank replyBy falls back
        // to "User", and the reply must be an object.
        HopJsonApi.patch(token, "/api/v1/hop/notes/${note["id"].asLong}",
            mapOf("done" to false,
                "done_by" to replyBy.value.trim().ifBlank { "User" },
                "reason" to why.value.trim())).asJsonObject
    }.onSuccess { viewing.value = it; reload.intValue++ }
        .onFailure { err.value = it.message }
}
