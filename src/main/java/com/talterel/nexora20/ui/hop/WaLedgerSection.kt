package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the ledger of read WhatsApp payments into [WaLedgerState]; a failure goes to [err]. */
fun WaLedgerSectionLoad(scope: CoroutineScope, ctx: Context, err: MutableState<String?>) {
    scope.launch {
        runCatching { HopJsonApi.get(tokenFrom(ctx), "/api/v1/hop/wa/ledger").asJsonObject }
            .onSuccess { WaLedgerState.data.value = it; err.value = null }
            .onFailure { err.value = it.message }
    }
}

/**
 * The payments read from the chats, one block per chat: its party (or chips to link one), its
 * rows, and a save for the rows that are ready. A row opens the bills it pays.
 */
@Composable
fun WaLedgerSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(WaLedgerState.reload.intValue) { WaLedgerSectionLoad(scope, ctx, err) }
    err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val data = WaLedgerState.data.value ?: return
    val rows = arr(data, "rows")
    if (rows.isEmpty()) return
    Text("Read from the chats", fontWeight = FontWeight.SemiBold)
    rows.groupBy { str(it, "chat") }.forEach { (chat, list) -> WaPartyLedger(chat, list, arr(data, "parties"), open) }
    TextButton(onClick = { scope.launch { deleteWaLedgerDrafts(ctx, scope, err) } }) { Text("Delete all drafts") }
    open.value?.let { WaRowDialog(it) { open.value = null } }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WaPartyLedger(chat: String, rows: List<JsonObject>, parties: List<JsonObject>, open: MutableState<JsonObject?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val first = rows.first()
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("$chat · ${str(first, "party").ifBlank { "no party yet" }}", fontWeight = FontWeight.SemiBold)
            // A chat without a party is linked by one tap; all its rows go with it.
            if (num(first, "party_id") == 0.0) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                parties.forEach { p ->
                    AssistChip(onClick = {
                        scope.launch {
                            runCatching { linkParty(ctx, str(p, "type") to num(p, "id").toInt(), rows.map { num(it, "id").toInt() }) }.onFailure { msg.value = it.message }
                            WaLedgerState.reload.intValue++
                        }
                    }, label = { Text(str(p, "name")) })
                }
            }
            rows.forEach { r ->
                Row(Modifier.fillMaxWidth().clickable { open.value = r }.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${str(r, "date")} · ${str(r, "note")}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(rs(num(r, "amount")), fontWeight = FontWeight.SemiBold)
                }
            }
            val ready = rows.filter { str(it, "status") == "ready" }
            if (ready.isNotEmpty()) Button(enabled = !busy.value, onClick = {
                setWaPartyLedgerBusy(busy, true)
                scope.launch { saveWaPartyLedger(ctx, ready, msg, busy) }
            }) { Text("Save ${ready.size} to the books") }
            msg.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The bills one ledger row pays. */
@Composable
private fun WaRowDialog(row: JsonObject, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val bills = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val id = num(row, "id").toInt()
    LaunchedEffect(id) { loadWaRowBills(ctx, id, bills) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("${rs(num(row, "amount"))} · ${str(row, "party")}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (bills.value.isEmpty()) Text("No bills against this payment.")
                bills.value.forEach { b -> Text("${str(b, "number")} · ${str(b, "date")} · ${rs(num(b, "amount"))}") }
            }
        },
    )
}

/** Saves every ready row of the ledger; shown while any row is ready. */
@Composable
fun WaLedgerSaveBar(modifier: Modifier, onSaved: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val ready = WaLedgerState.data.value?.let { d -> arr(d, "rows").count { str(it, "status") == "ready" } } ?: 0
    if (ready == 0) return
    Surface(modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(14.dp), tonalElevation = 3.dp) {
        Button(enabled = !busy.value, onClick = {
            setWaLedgerSaveBarBusy(busy, true)
            scope.launch { saveWaLedgerFromSaveBar(ctx, onSaved, busy) }
        }, modifier = Modifier.fillMaxWidth().padding(8.dp)) { Text(if (busy.value) "Saving…" else "Save $ready to the books") }
    }
}

internal fun setWaRowDialogBills(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

internal fun setWaPartyLedgerMsg(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setWaPartyLedgerBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setWaLedgerSaveBarBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
