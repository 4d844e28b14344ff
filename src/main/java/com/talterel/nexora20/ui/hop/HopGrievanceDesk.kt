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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * The founder's grievance desk (Admin → Grievances): the daily limits on tickets and messages
 * ([saveGrievanceLimits]), every ticket with its messages, and a ticket's answer — status,
 * priority, reply (drafted by AI on ask, [saveGrievanceAiDraft]), shipped note and fixed-in
 * version ([submitGrievanceTicket]).
 */
@Composable
fun HopGrievanceDesk() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    val tickets = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val lim = remember { mutableStateOf<JsonObject?>(null) }
    val t = remember { mutableStateOf("") }
    val m = remember { mutableStateOf("") }
    val g = remember { mutableStateOf("") }
    val edit = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val aiBusy = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<Long?>(null) }
    val status = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    val shippedNote = remember { mutableStateOf("") }
    val fixedIn = remember { mutableStateOf("") }
    LaunchedEffect(reload.value) {
        loadTickets(ctx, token, tickets, err)
        runCatching { HopJsonApi.get(token, "/api/v1/hop/feedback/limits").asJsonObject }.onSuccess { lim.value = it }
            .onFailure { err.value = it.message ?: "Could not load limits" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Limits", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (edit.value) {
            OutlinedTextField(t.value, { t.value = it }, label = { Text("Tickets a day") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(m.value, { m.value = it }, label = { Text("Messages a day") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(g.value, { g.value = it }, label = { Text("Seconds between messages") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { saveGrievanceLimits(ctx, t, m, g, lim, err, busy, edit) }
            }) { Text("Save limits") }
        } else {
            Text(lim.value?.takeIf { it.ws("tickets_per_day").isNotBlank() }?.let { "${it.ws("tickets_per_day")} tickets a day · ${it.ws("messages_per_day")} messages a day · ${it.ws("gap_seconds")} s between" } ?: "No limits set")
            TextButton(onClick = {
                t.value = lim.value?.ws("tickets_per_day").orEmpty(); m.value = lim.value?.ws("messages_per_day").orEmpty(); g.value = lim.value?.ws("gap_seconds").orEmpty()
                edit.value = true
            }) { Text("Edit limits") }
        }
        err.value?.let { Text(it, color = WK_RED) }
        tickets.value.forEach { tk ->
            val id = tk.wl("id") ?: return@forEach
            HorizontalDivider()
            Text(listOf(tk.ws("created_by"), tk.ws("text"), tk.ws("status").ifBlank { "open" }, tk.ws("priority"), tk.ws("kind"), tk.ws("screen"), tk.ws("fixed_in"))
                .filter { it.isNotBlank() }.joinToString(" · "))
            tk.wlist("messages").forEach { msg -> Text("${msg.ws("username")}: ${msg.ws("text")}", color = WK_MUTED) }
            if (open.value != id) TextButton(onClick = {
                open.value = id; reply.value = ""
                status.value = tk.ws("status").ifBlank { "open" }; priority.value = tk.ws("priority").ifBlank { "normal" }
                shippedNote.value = tk.ws("shipped_note"); fixedIn.value = tk.ws("fixed_in")
            }) { Text("Answer") }
            else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("open", "answered", "shipped", "closed").forEach { s ->
                        FilterChip(selected = status.value == s, onClick = { status.value = s }, label = { Text(s) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("normal", "urgent").forEach { p ->
                        FilterChip(selected = priority.value == p, onClick = { priority.value = p }, label = { Text(p) })
                    }
                }
                OutlinedTextField(reply.value, { reply.value = it }, label = { Text("Reply") }, modifier = Modifier.fillMaxWidth())
                TextButton(enabled = !aiBusy.value, onClick = {
                    aiBusy.value = true; err.value = null
                    scope.launch { saveGrievanceAiDraft(ctx, id, reply, err, aiBusy) }
                }) { Text("Draft with AI") }
                OutlinedTextField(shippedNote.value, { shippedNote.value = it }, label = { Text("Shipped note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(fixedIn.value, { fixedIn.value = it }, label = { Text("Fixed in version") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row {
                    Button(enabled = !busy.value, onClick = {
                        busy.value = true; err.value = null
                        scope.launch { submitGrievanceTicket(ctx, { reload.value++ }, { open.value = null }, id, status, priority, reply, shippedNote, fixedIn, err, busy) }
                    }) { Text("Send answer") }
                    TextButton(onClick = { open.value = null }) { Text("Cancel") }
                }
            }
        }
    }
}
