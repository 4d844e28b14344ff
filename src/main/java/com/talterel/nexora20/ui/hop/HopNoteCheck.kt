package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Mark a note as checked; it stays open with the updated note. */
internal suspend fun checkNote(
    token: String, note: JsonObject,
    viewing: MutableState<JsonObject?>, reload: MutableIntState,
    err: MutableState<String?>,
) {
    // Any throw, even from a missing "id" or a non-object reply, lands in err and leaves viewing
    // and reload untouched.
    runCatching {
        HopJsonApi.patch(token, "/api/v1/hop/notes/${note["id"].asLong}",
            mapOf("checked" to true, "checked_by" to "Founder")).asJsonObject
    }.onSuccess { viewing.value = it; reload.intValue++ }
        .onFailure { err.value = it.message }
}
