package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun devicesEditSubmit(
    ctx: Context,
    busy: MutableState<Boolean>,
    user: JsonObject,
    phones: MutableIntState,
    computers: MutableIntState,
    onDone: () -> Unit,
    err: MutableState<String?>,
) {
    val tm = NexoraAppGraph.tokenManager(ctx)
    // With no stored access token nothing is sent: busy is cleared and both onDone and err are
    // left untouched.
    val tok = tm.peekAccessToken() ?: run {
        busy.value = false
        return
    }

    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/admin/users/${int_(user, "id", 0)}/devices",
            mapOf("phones" to phones.intValue, "computers" to computers.intValue),
        )
    }.onSuccess { onDone() }
        .onFailure { err.value = it.message }

    // Reached after success and failure alike, so busy is always cleared once a request was
    // attempted.
    busy.value = false
}
