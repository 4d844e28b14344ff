package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

@Composable
fun HopPersonalizeDialog(onClose: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    val p = remember { mutableStateOf<JsonObject?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }

    // Sends the changed preferences and stores the server's reply, or its error message.
    fun save(body: Map<String, Any>) {
        // Without a token, toggling does nothing and the switch does not move.
        if (tok == null) return
        scope.launch {
            runCatching {
                // The body carries only the toggled key, and the whole reply then replaces p.
                HopJsonApi.put(tok, "/api/v1/hop/engage/prefs", body).asJsonObject
            }.onSuccess {
                // Both switches read only from this reply, so a toggle shows its new position only
                // after the PUT succeeds; on failure it stays where it was.
                p.value = it
                msg.value = "Saved."
                // The parent hears of the change only after a successful save.
                onChangedSafe(onChanged)
            }.onFailure {
                msg.value = it.message
            }
        }
    }

    // Keyed on tok, so the load runs again whenever the token value changes.
    LaunchedEffect(tok) {
        // A failed load is ignored and leaves p null, so the dialog keeps showing "Loading…".
        if (tok != null) runCatching {
            HopJsonApi.get(tok, "/api/v1/hop/engage/prefs").asJsonObject
        }.onSuccess { p.value = it }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = onClose,
            ) { Text("Done") }
        },
        title = { Text("Engagement & nudges", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) },
        text = {
            val pv = p.value
            if (pv == null) {
                Text("Loading…", color = MaterialColors.Mute, fontSize = 13.sp)
                // This returns from the text lambda only: the switches are not drawn until prefs
                // arrive, while the Done button still shows.
                return@AlertDialog
            }
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A missing key counts as on, so a reply without these fields shows both switches
                // enabled.
                val novaOn = pv.get("nova_messages_enabled")?.asBoolean ?: true
                val nudges = pv.get("nudges_enabled")?.asBoolean ?: true
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Auto NOVA nudges", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(
                            "Short suggestions on a timer. Turn off for quiet devices, your inbox stays empty.",
                            fontSize = 11.sp,
                            color = MaterialColors.Mute,
                        )
                    }
                    Switch(
                        checked = novaOn,
                        onCheckedChange = {
                            save(mapOf("nova_messages_enabled" to it))
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Focus / calendar nudges", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(
                            "When on, the backend can line up a nudge about an hour before a calendar block starts.",
                            fontSize = 11.sp,
                            color = MaterialColors.Mute,
                        )
                    }
                    Switch(
                        checked = nudges,
                        onCheckedChange = {
                            save(mapOf("nudges_enabled" to it))
                        },
                    )
                }
                // The last message stays until another save replaces it.
                msg.value?.let { HopInlineNotice(it) }
            }
        },
    )
}
