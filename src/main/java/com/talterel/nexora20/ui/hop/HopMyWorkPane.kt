package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
    val reload = remember { mutableStateOf(0) }
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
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
        Button(enabled = !busy.value && title.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveTaskForm(null, JsonObject(), title, mutableStateOf("task"), mutableStateOf("normal"), mutableStateOf(""), due,
                    mutableStateOf(""), mutableStateOf<Long?>(null), mutableStateOf<String?>(null), mutableStateOf<Long?>(null), mutableStateOf(""),
                    mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), token,
                    { title.value = ""; due.value = ""; reload.value++ }, err, busy)
            }
        }) { Text("Add task") }
        err.value?.let { Text(it, color = WK_RED) }
        HopTaskRequestForm(token) { reload.value++ }
        requests.value.forEach { r ->
            Text("Asked: ${r.ws("title")} · ${r.ws("status")}")
            r.wlist("files").forEach { Text("📎 ${it.ws("file_name")}", color = WK_MUTED) }
            TextButton(onClick = { target.value = "request" to (r.wl("id") ?: 0L); pick.launch(arrayOf("*/*")) }) { Text("Add files to request") }
        }
        rows.value.forEach { t ->
            HorizontalDivider()
            Text(listOf(t.ws("title"), t.ws("status"), t.ws("due_on").takeIf { it.isNotBlank() }?.let { "due ${wkDate(it)}" })
                .filterNot { it.isNullOrBlank() }.joinToString(" · "))
            t.wlist("files").forEach { Text("📎 ${it.ws("file_name")}", color = WK_MUTED) }
            TextButton(onClick = { target.value = "task" to (t.wl("id") ?: 0L); pick.launch(arrayOf("*/*")) }) { Text("Add files to task") }
            HopActionRow(token, t.wlist("actions"), emptyMap()) { reload.value++ }
        }
    }
}
