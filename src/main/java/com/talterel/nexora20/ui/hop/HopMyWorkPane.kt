package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.screens.Field
import kotlinx.coroutines.launch

/**
 * "My Work": the tasks given to me and by me, a quick task form ([saveTaskForm]) and each task's
 * actions as the server offers them ([HopActionRow]).
 */
@Composable
fun HopMyWorkPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val due = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("task") }
    val priority = remember { mutableStateOf("normal") }
    val notes = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    val who = remember { mutableStateOf<Long?>(null) }
    val partyType = remember { mutableStateOf<String?>(null) }
    val partyId = remember { mutableStateOf<Long?>(null) }
    val partyName = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val what = remember { mutableStateOf("") }
    val item = remember { mutableStateOf("") }
    val expected = remember { mutableStateOf("") }
    // The task the form holds for an edit (null: a new task).
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val people = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val parties = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    // Fills the form from a task for its edit, or empties it (null).
    fun load(t: JsonObject?) {
        val e = t?.get("errand")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        title.value = t?.ws("title").orEmpty(); kind.value = t?.ws("kind")?.ifBlank { null } ?: "task"
        priority.value = t?.ws("priority")?.ifBlank { null } ?: "normal"; notes.value = t?.ws("notes").orEmpty()
        due.value = t?.ws("due_on").orEmpty(); time.value = t?.ws("due_time").orEmpty(); who.value = t?.wl("assigned_to")
        partyType.value = e.ws("party_type").ifBlank { null }; partyId.value = e.wl("party_id"); partyName.value = e.ws("party_name")
        address.value = e.ws("address"); phone.value = e.ws("phone"); what.value = e.ws("what"); item.value = e.ws("item_kind")
        expected.value = e.ws("expected_amount"); editing.value = t
    }
    LaunchedEffect(Unit) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/people").asJsonArray.map { it.asJsonObject } }.onSuccess { people.value = it }
            .onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/parties").asJsonObject.wlist("parties") }.onSuccess { parties.value = it }
            .onFailure { err.value = it.message }
    }
    val reload = remember { mutableStateOf(0) }
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val requests = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // What picked files go to: a task ("task" to id) or a task request ("request" to id).
    val target = remember { mutableStateOf<Pair<String, Long>?>(null) }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/tasks").asJsonObject.wlist("rows") }
            .onSuccess { rows.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/task-requests").asJsonObject.wlist("rows") }
            .onSuccess { requests.value = it }.onFailure { err.value = it.message }
    }
    val pick = rememberFilesPicker { uris ->
        val (kind, id) = target.value ?: return@rememberFilesPicker
        busy.value = true; err.value = null
        scope.launch {
            if (kind == "task") uploadErrandFiles(uris, { reload.value++ }, ctx, token, id, err, busy)
            else uploadPickedTaskRequestFiles(uris, ctx, token, id, err, busy, reload)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title.value, { title.value = it }, label = { Text("New task") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(due.value, { due.value = it }, label = { Text("Due (yyyy-mm-dd)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Field("Due time (hh:mm)", time)
        FlowRow {
            listOf("task", "delivery", "pickup", "collection", "visit").forEach { k ->
                FilterChip(kind.value == k, { kind.value = k }, { Text(k.replaceFirstChar { it.uppercase() }) })
            }
        }
        FlowRow {
            listOf("low", "normal", "high").forEach { k -> FilterChip(priority.value == k, { priority.value = k }, { Text("Priority $k") }) }
        }
        Field("Notes", notes)
        Text("Assigned to")
        FlowRow {
            people.value.forEach { p ->
                FilterChip(who.value == p.wl("user_id"), { who.value = if (who.value == p.wl("user_id")) null else p.wl("user_id") }, { Text(p.ws("name")) })
            }
        }
        if (kind.value != "task") {
            Field("Party", partyName)
            FlowRow {
                // The parties whose name holds what is typed; one picked gives the errand its party.
                parties.value.filter { partyName.value.isNotBlank() && it.ws("name").contains(partyName.value.trim(), true) }.take(5).forEach { p ->
                    FilterChip(partyId.value == p.wl("party_id") && partyType.value == p.ws("party_type"), {
                        partyType.value = p.ws("party_type"); partyId.value = p.wl("party_id"); partyName.value = p.ws("name")
                    }, { Text(p.ws("name")) })
                }
            }
            Field("Address", address)
            Field("Phone", phone)
            Field("What", what)
            Field("Item", item)
            Field("Expected amount", expected)
        }
        Button(enabled = !busy.value && title.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveTaskForm(editing.value?.wl("id"), editing.value ?: JsonObject(), title, kind, priority, notes, due, time, who, partyType,
                    partyId, partyName, address, phone, what, item, expected, token, { load(null); reload.value++ }, err, busy)
            }
        }) { Text(if (editing.value == null) "Add task" else "Save task") }
        if (editing.value != null) TextButton(onClick = { load(null) }) { Text("Cancel edit") }
        err.value?.let { Text(it, color = WK_RED) }
        HopTaskRequestForm(token) { reload.value++ }
        requests.value.forEach { r ->
            Text("Asked: " + listOf(r.ws("title"), r.ws("details"), r.ws("status")).filter { it.isNotBlank() }.joinToString(" · "))
            r.wlist("files").forEach { Text("📎 ${it.ws("file_name")}", color = WK_MUTED) }
            TextButton(onClick = { target.value = "request" to (r.wl("id") ?: 0L); pick.launch(arrayOf("*/*")) }) { Text("Add files to request") }
        }
        rows.value.forEach { t ->
            HorizontalDivider()
            Text(listOf(t.ws("title"), t.ws("status"), t.ws("due_on").takeIf { it.isNotBlank() }?.let { "due ${wkDate(it)} ${t.ws("due_time")}".trim() },
                t.ws("kind"), t.ws("priority"), people.value.firstOrNull { it.wl("user_id") == t.wl("assigned_to") }?.ws("name"),
                t.get("errand")?.takeIf { it.isJsonObject }?.asJsonObject?.ws("party_name"))
                .filterNot { it.isNullOrBlank() }.joinToString(" · "))
            t.wlist("files").forEach { Text("📎 ${it.ws("file_name")}", color = WK_MUTED) }
            TextButton(onClick = { target.value = "task" to (t.wl("id") ?: 0L); pick.launch(arrayOf("*/*")) }) { Text("Add files to task") }
            TextButton(onClick = { load(t) }) { Text("Edit task") }
            HopActionRow(token, t.wlist("actions"), emptyMap()) { reload.value++ }
        }
    }
}
