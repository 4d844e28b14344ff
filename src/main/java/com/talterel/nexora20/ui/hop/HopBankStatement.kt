package com.talterel.nexora20.ui.hop

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A bank statement file shared into the app, waiting to be read into one bank account. */
object BankStmtShare {
    val pending: MutableState<File?> = mutableStateOf(null)
}

/** The elements of array [k] of [o]; empty when it is missing. */
internal fun a(o: JsonObject, k: String): List<JsonElement> =
    o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()

/** A whole-number field of [o]; 0 when missing or not a number. */
internal fun l(o: JsonObject, k: String): Long =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toLong() ?: 0L

/** Shows a statement the server returned; earlier selections go with the lines they were made on. */
internal fun showStatement(
    open: MutableState<JsonObject?>, picked: MutableState<Set<Long>>, tab: MutableState<String>, json: JsonObject,
) {
    open.value = json
    picked.value = emptySet()
    if (tab.value.isBlank()) tab.value = "not_in_books"
}

private val STATEMENT_TABS = listOf(
    "not_in_books" to "Not in books", "matched" to "Matched", "added" to "Added", "skipped" to "Skipped",
)

/**
 * Reads a bank statement (PDF, Excel or CSV) into bank account [cashAccountId]: the file is sent to
 * `/api/v1/hop/bank-statements`, and each line the books do not have yet can be added or skipped.
 * [seedFile] is a statement shared into the app; without one the user picks the file.
 */
@Composable
fun HopBankStatementScreen(cashAccountId: Long, accountName: String, seedFile: File? = null, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    val open = remember { mutableStateOf<JsonObject?>(null) }
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val tab = remember { mutableStateOf("") }
    val lineWin = remember { mutableStateOf<Long?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }

    fun send(bytes: ByteArray, name: String, mime: String) {
        if (token == null) { err.value = "Log in again"; return }
        busy.value = "Reading the statement…"; err.value = null
        scope.launch {
            runCatching {
                HopBinApi.upload(token, "/api/v1/hop/bank-statements", bytes, name, mime,
                    mapOf("account_id" to cashAccountId.toString()))
            }.onSuccess { st ->
                val sid = l(st, "id")
                // The upload answers with the statement's id; its lines are read from the statement itself.
                if (sid > 0) loadBankStatement(token, sid, open, picked, tab, err, busy) else showStatement(open, picked, tab, st)
            }.onFailure { err.value = it.message }
            busy.value = null
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { readStatementBytes(ctx.contentResolver, uri) }.getOrNull() }
            if (bytes == null) err.value = "Could not read that file"
            else send(bytes, HopNoteFileApi.displayName(ctx, uri), ctx.contentResolver.getType(uri) ?: "application/octet-stream")
        }
    }
    LaunchedEffect(seedFile) {
        val f = seedFile ?: return@LaunchedEffect
        val bytes = withContext(Dispatchers.IO) { runCatching { f.readBytes() }.getOrNull() }
        if (bytes == null) err.value = "Could not read ${f.name}"
        else send(bytes, f.name, if (f.name.endsWith(".pdf", true)) "application/pdf" else "application/octet-stream")
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Column(Modifier.weight(1f)) {
                Text("Bank statement", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(accountName, color = WK_MUTED, fontSize = 13.sp)
            }
            TextButton(onClick = { pick.launch("*/*") }, enabled = busy.value == null) { Text("Pick file") }
        }
        busy.value?.let { Text(it, color = WK_MUTED) }
        err.value?.let { Text(it, color = WK_RED) }
        msg.value?.let { Text(it, color = WK_GREEN) }
        val st = open.value
        if (st == null) {
            if (busy.value == null) Text("Pick the statement file your bank gave you (PDF, Excel or CSV).", color = WK_MUTED)
            return@Column
        }
        val lines = a(st, "lines").map { it.asJsonObject }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            STATEMENT_TABS.forEach { (k, label) ->
                val n = lines.count { s(it, "status") == k }
                FilterChip(selected = tab.value == k, onClick = { tab.value = k }, label = { Text("$label $n") })
            }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(lines.filter { s(it, "status") == tab.value }) { ln ->
                Column(Modifier.fillMaxWidth().clickable(enabled = tab.value == "not_in_books") { lineWin.value = l(ln, "id") }
                    .padding(vertical = 6.dp)) {
                    Row {
                        Text(s(ln, "date").orEmpty(), color = WK_MUTED, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        val amt = d(ln, "amount")
                        Text(wkInr(amt), color = if (amt < 0) WK_RED else WK_GREEN, fontWeight = FontWeight.Bold)
                    }
                    Text(s(ln, "narration").orEmpty(), color = WK_INK, fontSize = 13.sp)
                }
            }
        }
    }

    val lid = lineWin.value
    val st = open.value
    if (lid != null && st != null && token != null) {
        val sid = l(st, "id")
        fun act(path: String) {
            lineWin.value = null
            busy.value = "Saving…"; err.value = null
            scope.launch { postBankStatementLine(token, sid, path, emptyMap(), open, picked, tab, lineWin, msg, lid, err, busy) }
        }
        AlertDialog(
            onDismissRequest = { lineWin.value = null },
            title = { Text("This line is not in your books") },
            text = { Text("Add it to the books as a receipt or payment of $accountName, or skip it.") },
            confirmButton = { Button(onClick = { act("lines/$lid/add") }) { Text("Add to books") } },
            dismissButton = { TextButton(onClick = { act("lines/$lid/skip") }) { Text("Skip") } },
        )
    }
}
