package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.repository.AuthRepository
import java.time.LocalDate
import kotlinx.coroutines.launch

// Distributor: a company's sales order (SO) is recorded; the server's SO check warns first (a
// number already saved, a date ahead).

/** Orders, SO & CI: records a company's SO; warnings show once and a second tap saves anyway. */
@Composable
internal fun DistSoPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val company = remember { mutableStateOf("") }
    val soNo = remember { mutableStateOf("") }
    val soDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val amount = remember { mutableStateOf("") }
    val checks = remember { mutableStateOf<List<String>?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    val lines = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val aiNote = remember { mutableStateOf("") }
    val item = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        busy.value = "Reading…"
        err.value = null
        scope.launch { readBillIntoForm(token, bytes, ctx.contentResolver.getType(uri) ?: "application/pdf", soNo, soDate, amount, lines, aiNote, err, busy) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("New SO", fontWeight = FontWeight.Bold)
        OutlinedButton(enabled = busy.value == null, onClick = { picker.launch("*/*") }) { Text("Read SO PDF or photo") }
        if (aiNote.value.isNotBlank()) Text(aiNote.value, style = MaterialTheme.typography.bodySmall)
        Field("Company", company)
        Field("SO number", soNo)
        Field("SO date (yyyy-mm-dd)", soDate)
        Field("SO amount", amount)
        lines.value.forEachIndexed { n, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${l["item_name"]} × ${num((l["qty"] as? Number)?.toDouble() ?: 0.0)} @ ₹${num((l["rate"] as? Number)?.toDouble() ?: 0.0)}",
                    modifier = Modifier.weight(1f))
                TextButton({ lines.value = lines.value.filterIndexed { k, _ -> k != n } }) { Text("Remove") }
            }
        }
        Field("Item", item)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { Field("Qty", qty) }
            Column(Modifier.weight(1f)) { Field("Rate", rate) }
        }
        OutlinedButton(enabled = item.value.isNotBlank(), onClick = {
            lines.value = lines.value + mapOf("item_name" to item.value.trim(), "qty" to (qty.value.toDoubleOrNull() ?: 1.0), "rate" to (rate.value.toDoubleOrNull() ?: 0.0))
            item.value = ""; qty.value = ""; rate.value = ""
        }) { Text("Add line") }
        checks.value?.forEach { Text("⚠ $it", color = Color(0xFFB45309)) }
        Button(enabled = busy.value == null && company.value.isNotBlank() && soNo.value.isNotBlank(), onClick = {
            busy.value = "Saving…"
            err.value = null
            val body = mapOf("company" to company.value.trim(), "so_no" to soNo.value.trim(), "so_date" to soDate.value.trim(),
                "amount" to amount.value.toDoubleOrNull(), "lines" to lines.value)
            scope.launch {
                checkAndSaveSo(checks, token, body, busy, onDone = {
                    saved.value = "SO ${soNo.value.trim()} of ${company.value.trim()} saved"
                    checks.value = null
                    soNo.value = ""
                    amount.value = ""
                    lines.value = emptyList()
                    aiNote.value = ""
                }, err)
            }
        }) { Text(busy.value ?: if (checks.value == null) "Save SO" else "Save anyway") }
        saved.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        DistSoList(token, saved.value, err)
    }
}

/** The company SOs and CIs: an SO opened (its date changed, a CI linked or deleted, the SO deleted); several picked deleted. */
@Composable
private fun DistSoList(token: String, saved: String?, err: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val sos = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val cis = remember { mutableStateOf<List<PartyTransaction>>(emptyList()) }
    val reload = remember { mutableIntStateOf(0) }
    val selecting = remember { mutableStateOf(false) }
    val pickSo = remember { mutableStateMapOf<Long, Boolean>() }
    val pickCi = remember { mutableStateMapOf<Long, Boolean>() }
    val note = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val d = remember { mutableStateOf<JsonObject?>(null) }
    val editDate = remember { mutableStateOf<String?>(null) }
    val dateText = remember { mutableStateOf("") }
    val linkFor = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(reload.intValue, saved) {
        sos.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/so").asJsonObject, "rows") }.getOrDefault(sos.value)
        cis.value = runCatching { AuthRepository(RetrofitClient.apiService).getPartyTransactions(token, txnTypes = "2").body()?.data!! }.getOrDefault(cis.value)
        d.value?.let { o -> d.value = runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/so/${i(o, "id")}/detail").asJsonObject }.getOrNull() }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Company SOs", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton({ selecting.value = !selecting.value; pickSo.clear(); pickCi.clear() }) { Text(if (selecting.value) "Done" else "Select") }
    }
    note.value?.let { Text(it) }
    val so = d.value
    if (so != null && !selecting.value) {
        val soId = i(so, "id").toLong()
        Text("SO ${s(so, "so_no")} · ${s(so, "so_date")} · ₹${num(d(so, "amount"))}", fontWeight = FontWeight.SemiBold)
        arr(so, "lines").forEach { l -> Text("${s(l, "item_name").orEmpty()} × ${num(d(l, "qty"))} @ ₹${num(d(l, "rate"))}") }
        arr(so, "bills").forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${s(b, "txn_number")} · ₹${num(d(b, "total_amount"))}", modifier = Modifier.weight(1f))
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { deleteAndRefresh("ci", token, i(b, "id").toLong(), { reload.intValue++ }, { d.value = null }, busy, soId, d, err) }
                }) { Text("Delete CI") }
            }
        }
        if (editDate.value != null) {
            Field("New SO date", dateText)
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { updateSoDate(token, soId, dateText.value, { reload.intValue++ }, d, editDate, err, busy) }
            }) { Text("Save date") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ editDate.value = s(so, "so_date"); dateText.value = s(so, "so_date").orEmpty() }) { Text("Change date") }
            OutlinedButton({ linkFor.value = so }) { Text("Link a bill") }
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { deleteAndRefresh("so", token, soId, { reload.intValue++ }, { d.value = null }, busy, soId, d, err) }
            }) { Text("Delete SO") }
        }
        linkFor.value?.let { l ->
            Text("Pick the company's bill", style = MaterialTheme.typography.bodySmall)
            cis.value.forEach { b ->
                Text("CI ${b.txnNumber} · ${b.partyName}", modifier = Modifier.fillMaxWidth().clickable {
                    scope.launch { linkSalesOrderBill(token, l, JsonObject().apply { addProperty("id", b.id) }, linkFor, reload, err) }
                })
            }
        }
    }
    sos.value.forEach { r ->
        val id = i(r, "id").toLong()
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selecting.value) Checkbox(pickSo[id] == true, { pickSo[id] = it })
            Text("SO ${s(r, "so_no")} · ${s(r, "company")}", modifier = Modifier.weight(1f).clickable {
                if (selecting.value) pickSo[id] = pickSo[id] != true
                else { d.value = r; editDate.value = null; linkFor.value = null; reload.intValue++ }
            })
        }
    }
    if (selecting.value) {
        Text("Company invoices (CI)", fontWeight = FontWeight.Bold)
        cis.value.forEach { b ->
            val id = b.id ?: 0L
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(pickCi[id] == true, { pickCi[id] = it })
                Text("CI ${b.txnNumber} · ${b.partyName}", modifier = Modifier.weight(1f).clickable { pickCi[id] = pickCi[id] != true })
            }
        }
        val sIds = pickSo.filterValues { it }.keys.toList()
        val cIds = pickCi.filterValues { it }.keys.toList()
        Button(enabled = sIds.size + cIds.size > 0 && !deleting.value, onClick = {
            deleting.value = true
            scope.launch { bulkDeleteOrders(sIds, cIds, token, pickSo, pickCi, err, note, selecting, deleting, reload) }
        }) { Text("Delete ${sIds.size + cIds.size}") }
    }
}
