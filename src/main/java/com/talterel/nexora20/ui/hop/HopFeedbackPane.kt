package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
 * my tickets with their messages, a reply ([completeMessageAction]), close or reopen
 * ([completeTicketAction]) and a rating ([rateTicket], [noteTicket]).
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
    val kind = remember { mutableStateOf("feedback") }
    val screen = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<ByteArray?>(null) }
    val ticket = remember { mutableStateOf<JsonObject?>(null) }
    val replyTo = remember { mutableStateOf<Long?>(null) }
    val note = remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickPhoto(ctx, uri, picked, shot, err) }
    }
    LaunchedEffect(reload.value) { loadTickets(ctx, token, tickets, err) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(text.value, { text.value = it }, label = { Text("What went wrong, or what would help?") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("feedback" to "Feedback", "problem" to "Problem", "idea" to "Idea").forEach { (k, l) ->
                FilterChip(selected = kind.value == k, onClick = { kind.value = k }, label = { Text(l) })
            }
        }
        OutlinedTextField(screen.value, { screen.value = it }, label = { Text("Page it is about") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(shot.value, { shot.value = it }); Text("Attach a screenshot of the app")
        }
        TextButton(onClick = { pick.launch("image/*") }) { Text(if (picked.value == null) "Attach a photo instead" else "Photo attached ✓") }
        Button(enabled = !busy.value && text.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            val picture = picked.value ?: if (shot.value) HopFeedback.screenshot(ctx) else null
            scope.launch {
                sendFeedback(ctx, screen.value.trim().ifBlank { "feedback" }, picture, kind, text, shot, ticket, err, busy)
                if (err.value == null) { text.value = ""; picked.value = null; reload.value++ }
            }
        }) { Text("Send feedback") }
        err.value?.let { Text(it, color = WK_RED) }
        tickets.value.forEach { t ->
            val id = t.wl("id") ?: return@forEach
            HorizontalDivider()
            Text(listOf(t.ws("text"), t.ws("status").ifBlank { "open" }, t.ws("file_name"), t.ws("kind"), t.ws("screen")).filter { it.isNotBlank() }.joinToString(" · "))
            t.wlist("messages").forEach { m -> Text("${m.ws("username")}: ${m.ws("text")}", color = WK_MUTED) }
            when (t.ws("rating")) {
                "1" -> Text("Rated helpful")
                "-1" -> Text("Rated not helpful")
                else -> Row {
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { rateTicket(ctx, { reload.value++ }, id, err, busy) }
                    }) { Text("Helpful") }
                    TextButton(enabled = !busy.value, onClick = {
                        scope.launch { runCatching { noteTicket(token, id, note.value) }.onSuccess { note.value = ""; reload.value++ }.onFailure { err.value = it.message } }
                    }) { Text("Not helpful") }
                }
            }
            Row {
                val closed = t.ws("status") == "closed"
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { completeTicketAction(ctx, { reload.value++ }, id, if (closed) "reopen" else "close", err, busy) }
                }) { Text(if (closed) "Reopen" else "Close") }
                TextButton(onClick = { replyTo.value = id }) { Text("Reply here") }
            }
        }
        if (tickets.value.isNotEmpty()) OutlinedTextField(note.value, { note.value = it }, label = { Text("Why not helpful?") }, modifier = Modifier.fillMaxWidth())
        (replyTo.value ?: tickets.value.mapNotNull { it.wl("id") }.maxOrNull())?.let { id ->
            OutlinedTextField(reply.value, { reply.value = it }, label = { Text(if (replyTo.value == null) "Reply to the latest ticket" else "Reply to the chosen ticket") }, modifier = Modifier.fillMaxWidth())
            TextButton(enabled = !busy.value && reply.value.isNotBlank(), onClick = {
                busy.value = true; err.value = null
                scope.launch { completeMessageAction(ctx, { reload.value++ }, id, reply, err, busy) }
            }) { Text("Send reply") }
        }
    }
}

/** Loads the tickets with their messages into [tickets] (the failure into [err]) and refreshes the feedback badge. */
internal suspend fun loadTickets(ctx: Context, token: String, tickets: MutableState<List<JsonObject>>, err: MutableState<String?>) {
    runCatching { HopJsonApi.get(token, "/api/v1/hop/feedback").asJsonObject.wlist("tickets") }
        .onSuccess { tickets.value = it }.onFailure { err.value = it.message }
    HopFeedback.refreshBadge(ctx)
}
