package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

private suspend fun signOutOtherDevices(
    ctx: Context,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val tm = NexoraAppGraph.tokenManager(ctx)
    runCatching {
        // A missing access token is sent as an empty string rather than skipping the request.
        HopJsonApi.post(tm.peekAccessToken().orEmpty(), "/api/v1/auth/sign-out-others", emptyMap())
            .asJsonObject
    }.onSuccess { resp ->
        val d = resp.getAsJsonObject("data")
        val at = d?.get("access_token")?.asString
        // Tokens are replaced only when data carries a non-blank access_token; otherwise current
        // tokens stay, and the success note shows either way.
        if (d != null && !at.isNullOrBlank()) {
            tm.applyRefreshedAccessToken(at, d.get("refresh_token")?.asString)
        }
        note.value = "Done — other devices are signed out."
    }.onFailure { e ->
        note.value = e.message ?: "Could not sign out the other devices"
    }
    busy.value = false
}
