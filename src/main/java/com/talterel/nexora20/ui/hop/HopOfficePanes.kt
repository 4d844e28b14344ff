package com.talterel.nexora20.ui.hop

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/*
 * The One Office pages the drawer names (work calendar, expense claims, enquiries, WhatsApp inbox,
 * receipts) and the task request form of My Work, each a plain list of what the server keeps with
 * the form that adds to it.
 */

@Composable
private fun OfficePage(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

/** The "rows" of [path], fetched again whenever [reload] changes; a failure lands in [err]. */
@Composable
private fun officeRows(token: String, path: String, reload: Int, err: MutableState<String?>): List<JsonObject> {
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    LaunchedEffect(path, reload) {
        runCatching { HopJsonApi.get(token, path).asJsonObject.wlist("rows") }
            .onSuccess { rows.value = it }.onFailure { err.value = it.message }
    }
    return rows.value
}

/** The system's picker of several files; [onPicked] gets the files picked (nothing when cancelled). */
@Composable
internal fun rememberFilesPicker(onPicked: (List<Uri>) -> Unit) =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { if (it.isNotEmpty()) onPicked(it) }

@Composable
private fun Field(state: MutableState<String>, label: String) =
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())

/** Posts [body] (with a fresh operation key) to [path]; [onDone] runs after it went through. */
private suspend fun officePost(token: String, path: String, body: Map<String, Any?>, err: MutableState<String?>,
                               busy: MutableState<Boolean>, onDone: () -> Unit) {
    runCatching { HopJsonApi.post(token, path, body + ("operation_key" to UUID.randomUUID().toString())) }
        .onSuccess { onDone() }.onFailure { err.value = it.message }
    busy.value = false
}

/** My Work's request to a colleague: who, what and by when ([sendHopTaskRequest]). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopTaskRequestForm(token: String, onSent: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val people = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val to = remember { mutableStateOf<Long?>(null) }
    val title = remember { mutableStateOf("") }
    val due = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val files = remember { mutableStateListOf<Uri>() }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pick = rememberFilesPicker { files.addAll(it) }
    LaunchedEffect(token) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/people").asJsonArray.map { it.asJsonObject } }
            .onSuccess { people.value = it }.onFailure { err.value = it.message }
    }
    Text("Ask a colleague for a task", fontWeight = FontWeight.Bold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { personChips(people, to) }
    Field(title, "Task to ask for")
    Field(details, "Details")
    Field(due, "Needed by (yyyy-mm-dd)")
    files.forEach { Text("📎 ${HopNoteFileApi.displayName(ctx, it)}", color = WK_MUTED) }
    TextButton(onClick = { pick.launch(arrayOf("*/*")) }) { Text("Attach files") }
    Button(enabled = !busy.value && to.value != null && title.value.isNotBlank(), onClick = {
        busy.value = true; err.value = null
        scope.launch {
            sendHopTaskRequest(token, files, to, title, details, due, ctx,
                { title.value = ""; details.value = ""; due.value = ""; files.clear(); onSent() }, err, busy)
        }
    }) { Text("Send request") }
    err.value?.let { Text(it, color = WK_RED) }
}

/** The work calendar: open tasks under the day they are due. */
@Composable
fun HopWorkCalendarPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val err = remember { mutableStateOf<String?>(null) }
    val rows = officeRows(token, "/api/v1/hop/work/tasks", 0, err)
    val days = rows.filter { it.ws("due_on").isNotBlank() && it.ws("status") != "done" }
        .groupBy { it.ws("due_on").take(10) }.toSortedMap()
    OfficePage {
        err.value?.let { Text(it, color = WK_RED) }
        if (days.isEmpty()) Text("Nothing is due.", color = WK_MUTED)
        days.forEach { (day, tasks) ->
            HorizontalDivider()
            Text("${wkDate(day)} · ${tasks.size} due", fontWeight = FontWeight.Bold)
            tasks.forEach { Text(it.ws("title"), color = WK_INK) }
        }
    }
}

/** My expense claims: a claim per day ([createHopClaim]) and its lines, with the total the server counts. */
@Composable
fun HopClaimsPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val day = remember { mutableStateOf(LocalDate.now().toString()) }
    val open = remember { mutableStateOf<Long?>(null) }
    val what = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val rows = officeRows(token, "/api/v1/hop/front/claims", reload.value, err)
    val line = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    val pick = rememberFilesPicker { uris ->
        val (id, lid) = line.value ?: return@rememberFilesPicker
        busy.value = true; err.value = null
        scope.launch { uploadClaimFiles(uris, ctx, token, id, lid, err, busy, reload) }
    }
    OfficePage {
        Field(day, "Claim day (yyyy-mm-dd)")
        Button(enabled = !busy.value, onClick = {
            busy.value = true; err.value = null
            scope.launch { createHopClaim(token, day, mutableStateOf(true), open, reload, err, busy) }
        }) { Text("New claim") }
        err.value?.let { Text(it, color = WK_RED) }
        rows.forEach { c ->
            val id = c.wl("id")
            HorizontalDivider()
            Text("Claim ${wkDate(c.ws("date"))} · ${c.ws("status")} · ${wkInr(c.wd("total"))}", fontWeight = FontWeight.Bold)
            c.wlist("lines").forEach { l ->
                Text("${l.ws("category")} · ${wkInr(l.wd("amount"))}", color = WK_MUTED)
                l.wlist("files").forEach { f ->
                    Row {
                        Text("📎 ${f.ws("file_name")}", color = WK_MUTED, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(enabled = !busy.value, onClick = {
                            busy.value = true; err.value = null
                            scope.launch { deleteClaimFile({}, token, id ?: 0L, f, err, busy, reload) }
                        }) { Text("Remove file") }
                    }
                }
                Row {
                    TextButton(onClick = { line.value = (id ?: 0L) to (l.wl("id") ?: 0L); pick.launch(arrayOf("*/*")) }) { Text("Add bill photo") }
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true; err.value = null
                        scope.launch { deleteClaimLine({}, token, id ?: 0L, l.wl("id") ?: 0L, err, busy, reload) }
                    }) { Text("Delete line") }
                }
            }
            if (open.value != id) TextButton(onClick = { open.value = id }) { Text("Add a line") }
            else {
                Field(what, "Spent on")
                Field(amount, "Amount")
                Button(enabled = !busy.value && what.value.isNotBlank() && amount.value.toDoubleOrNull() != null, onClick = {
                    busy.value = true; err.value = null
                    scope.launch {
                        officePost(token, "/api/v1/hop/front/claims/$id/lines",
                            mapOf("category" to what.value.trim(), "amount" to amount.value.toDouble(), "date" to c.ws("date")), err, busy) {
                            what.value = ""; amount.value = ""; reload.value++
                        }
                    }
                }) { Text("Add line") }
            }
        }
    }
}

/** Walk-in and phone enquiries: who asked for what. */
@Composable
fun HopEnquiriesPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val party = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val need = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val rows = officeRows(token, "/api/v1/hop/front/enquiries", reload.value, err)
    OfficePage {
        Field(party, "Customer")
        Field(phone, "Phone")
        Field(need, "What they want")
        Button(enabled = !busy.value && party.value.isNotBlank() && need.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                officePost(token, "/api/v1/hop/front/enquiries", mapOf("party_name" to party.value.trim(),
                    "phone" to phone.value.trim(), "project_name" to need.value.trim()), err, busy) {
                    party.value = ""; phone.value = ""; need.value = ""; reload.value++
                }
            }
        }) { Text("Add enquiry") }
        err.value?.let { Text(it, color = WK_RED) }
        rows.forEach { e ->
            HorizontalDivider()
            Text(listOf(e.ws("party_name"), e.ws("project_name"), e.ws("status")).filter { it.isNotBlank() }.joinToString(" · "))
            HopActionRow(token, e.wlist("actions"), emptyMap()) { reload.value++ }
        }
    }
}

/**
 * The WhatsApp inbox: messages pasted here or shared into the app ([WaEnquiryShare.pending], set by
 * [WaEnquiryShareActivity]) are sent with their files ([submitHopWaInbox]) and wait as enquiries.
 */
@Composable
fun HopWaInboxPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val shared = remember { mutableStateOf<List<File>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    val open = remember { mutableStateOf<Long?>(null) }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A share handed over by the share sheet fills the form once.
    LaunchedEffect(WaEnquiryShare.pending.value) {
        WaEnquiryShare.pending.value?.let { p -> text.value = p.text; shared.value = p.files; WaEnquiryShare.pending.value = null }
    }
    val rows = officeRows(token, "/api/v1/hop/front/wa-inbox", reload.value, err)
    val pick = rememberFilesPicker { uris ->
        val id = open.value ?: return@rememberFilesPicker
        busy.value = true; err.value = null
        scope.launch { uploadPickedFiles(uris, {}, ctx, token, id, err, busy, reload) }
    }
    OfficePage {
        Field(text, "Message")
        Field(name, "Sender name")
        Field(phone, "Sender phone")
        shared.value.forEach { Text("📎 ${it.name}", color = WK_MUTED, fontSize = 13.sp) }
        Button(enabled = !busy.value && (text.value.isNotBlank() || shared.value.isNotEmpty()), onClick = {
            busy.value = true; err.value = null
            scope.launch { submitHopWaInbox(token, text, name, phone, shared, err, status, open, reload, busy) }
        }) { Text("Add to inbox") }
        err.value?.let { Text(it, color = WK_RED) }
        rows.forEach { m ->
            HorizontalDivider()
            Text(listOf(m.ws("sender_name"), m.ws("text").take(80), m.ws("status")).filter { it.isNotBlank() }.joinToString(" · "))
            m.wlist("files").forEach { Text("📎 ${it.ws("file_name")}", color = WK_MUTED, fontSize = 13.sp) }
            TextButton(onClick = { open.value = m.wl("id"); pick.launch(arrayOf("*/*")) }) { Text("Add files") }
        }
    }
}

/** Money received at the desk, and the cash each member holds per day as the server counts it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopReceiptsPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val party = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("cash") }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val handed = remember { mutableStateOf("") }
    val rows = officeRows(token, "/api/v1/hop/front/receipts", reload.value, err)
    val counter = officeRows(token, "/api/v1/hop/front/receipts/counter", reload.value, err)
    OfficePage {
        Field(party, "Received from")
        Field(amount, "Amount")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("cash" to "Cash", "upi" to "UPI", "cheque" to "Cheque").forEach { (k, l) ->
                FilterChip(selected = mode.value == k, onClick = { mode.value = k }, label = { Text(l) })
            }
        }
        Button(enabled = !busy.value && party.value.isNotBlank() && amount.value.toDoubleOrNull() != null, onClick = {
            busy.value = true; err.value = null
            scope.launch {
                officePost(token, "/api/v1/hop/front/receipts", mapOf("party_name" to party.value.trim(),
                    "amount" to amount.value.toDouble(), "mode" to mode.value, "date" to LocalDate.now().toString()), err, busy) {
                    party.value = ""; amount.value = ""; reload.value++
                }
            }
        }) { Text("Record receipt") }
        err.value?.let { Text(it, color = WK_RED) }
        if (counter.any { !it.wb("verified") }) Field(handed, "Cash handed over")
        counter.forEach { f ->
            Text("${f.ws("name")} · ${wkDate(f.ws("date"))} · cash in hand ${wkInr(f.wd("cash"))}", fontWeight = FontWeight.Bold)
            if (f.wb("verified")) Text("Verified · handed over ${wkInr(f.wd("handed_over"))} · short ${wkInr(f.wd("short"))}", color = WK_MUTED)
            else TextButton(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { verifyCounterCash(token, f, handed, ctx, { busy.value = false; handed.value = ""; reload.value++ }, err, busy) }
            }) { Text("Verify cash") }
        }
        rows.forEach { r ->
            HorizontalDivider()
            Text("${r.ws("party_name")} · ${r.ws("mode")} · ${wkInr(r.wd("amount"))}")
        }
    }
}
