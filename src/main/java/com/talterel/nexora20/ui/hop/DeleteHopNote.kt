package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Delete a note; on success clears the open note and triggers a reload, on failure shows the error. */
suspend fun deleteHopNote(
    token: String,
    n: JsonObject,
    viewing: MutableState<JsonObject?>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    // A missing or non-numeric id throws inside runCatching, so it is reported through err like a
    // failed request.
    runCatching {
        HopJsonApi.delete(token, "/api/v1/hop/notes/${n["id"].asLong}")
    }.onSuccess {
        viewing.value = null
        reload.intValue++
    }.onFailure { err.value = it.message }
}
