package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * "Help & feedback": a new ticket (with a screenshot of the app if asked, [HopFeedback.send]),
 * my tickets with their messages, a reply ([postTicketMessage]) and a rating ([rateTicket]).
 */
@Composable
fun HopFeedbackPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val shot = remember { mutableStateOf(true) }
    val reply = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val tickets = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/feedback").asJsonObject.wlist("tickets") }
            .onSuccess { tickets.value = it }.onFailure { err.value = it.message }
        HopFeedback.refreshBadge(ctx)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(text.value, { text.value = it }, label = { Text("What went wrong, or what would help?") }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(shot.value, { shot.value = it }); Text("Attach a screenshot of the app")
        }
        Button(enabled = !busy.value && text.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            val picture = if (shot.value) HopFeedback.screenshot(ctx) else null
            scope.launch {
                runCatching { HopFeedback.send(ctx, "feedback", text.value, "feedback", picture) }
                    .onSuccess { text.value = ""; reload.value++ }.onFailure { err.value = it.message }
                busy.value = false
            }
        }) { Text("Send feedback") }
        err.value?.let { Text(it, color = WK_RED) }
        tickets.value.forEach { t ->
            val id = t.wl("id") ?: return@forEach
            HorizontalDivider()
            Text(listOf(t.ws("text"), t.ws("status").ifBlank { "open" }, t.ws("file_name")).filter { it.isNotBlank() }.joinToString(" · "))
            t.wlist("messages").forEach { m -> Text("${m.ws("username")}: ${m.ws("text")}", color = WK_MUTED) }
            when (t.ws("rating")) {
                "1" -> Text("Rated helpful")
                "-1" -> Text("Rated not helpful")
                else -> TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { rateTicket(ctx, { reload.value++ }, id, err, busy) }
                }) { Text("Helpful") }
            }
        }
        tickets.value.mapNotNull { it.wl("id") }.maxOrNull()?.let { id ->
            OutlinedTextField(reply.value, { reply.value = it }, label = { Text("Reply to the latest ticket") }, modifier = Modifier.fillMaxWidth())
            TextButton(enabled = reply.value.isNotBlank(), onClick = {
                scope.launch {
                    runCatching { postTicketMessage(token, id, reply) }
                        .onSuccess { reply.value = ""; reload.value++ }.onFailure { err.value = it.message }
                }
            }) { Text("Send reply") }
        }
    }
}
