package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import kotlinx.coroutines.launch

/** "Sign out other devices": ends this account's other sessions; this device stays signed in. */
@Composable
fun SignOutOtherDevicesRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch { signOutOtherDevices(ctx, note, busy) }
        }) { Text("Sign out other devices") }
        if (note.value.isNotBlank()) Text(note.value, style = MaterialTheme.typography.bodySmall)
    }
}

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
    }.onSuccess { d ->
        val at = d.get("access_token")?.takeUnless { it.isJsonNull }?.asString
        // Tokens are replaced only when data carries a non-blank access_token; otherwise current
        // tokens stay, and the success note shows either way.
        if (!at.isNullOrBlank()) {
            tm.applyRefreshedAccessToken(at, d.get("refresh_token")?.takeUnless { it.isJsonNull }?.asString)
        }
        note.value = "Done — other devices are signed out."
    }.onFailure { e ->
        note.value = e.message ?: "Could not sign out the other devices"
    }
    busy.value = false
}
