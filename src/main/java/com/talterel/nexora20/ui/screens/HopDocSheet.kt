package com.talterel.nexora20.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopBinApi
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopShareRow
import com.talterel.nexora20.ui.hop.SaveGstRefsJob
import com.talterel.nexora20.ui.hop.SendBillSmsJob
import com.talterel.nexora20.ui.hop.deleteBillCopy
import com.talterel.nexora20.ui.hop.wkInr
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.HopDocPdfExporter
import com.talterel.nexora20.util.HopPrint
import kotlinx.coroutines.launch

/** What a document converts into: estimates, proformas, orders and challans into a sale invoice, a purchase order into a bill. */
private val CONVERT_TO = mapOf(27 to 1, 83 to 1, 65 to 1, 30 to 1, 66 to 2)

/**
 * The opened bill of a document list: its lines and totals; the server's PDF to download or share, the PDF made on the
 * device to print; convert, edit, cancel or delete.
 */
@Composable
internal fun HopDocSheet(vm: AuthViewModel, onEdit: (Long) -> Unit = {}, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val preview = vm.docPreview.collectAsState()
    val doc = preview.value ?: return
    val head = doc.header
    val deleteId = remember(head?.id) { mutableStateOf<Long?>(head?.id) }
    val open = remember { mutableStateOf(true) }
    val noParty = remember { mutableStateOf<Customer?>(null) }
    val reason = remember { mutableStateOf("") }
    val askReason = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val repeat = remember { mutableStateOf(false) }
    LaunchedEffect(open.value) { if (!open.value) onClose() }
    val tok = remember { NexoraAppGraph.tokenManager(ctx).peekAccessToken() }
    // The GST references filed on the portal; the bill's copies (thumbnails, the one opened); payments to link; part billing.
    val irn = remember(head?.id) { mutableStateOf("") }
    val ack = remember(head?.id) { mutableStateOf("") }
    val eway = remember(head?.id) { mutableStateOf("") }
    val copies = remember(head?.id) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val thumbs = remember(head?.id) { mutableStateMapOf<String, ImageBitmap?>() }
    val full = remember(head?.id) { mutableStateOf<JsonObject?>(null) }
    val reload = remember(head?.id) { mutableIntStateOf(0) }
    val linking = remember(head?.id) { mutableStateOf(false) }
    val due = remember(head?.id) { mutableStateOf(0.0) }
    val pays = remember(head?.id) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val pick = remember(head?.id) { mutableStateMapOf<Long, String>() }
    val linkErr = remember(head?.id) { mutableStateOf<String?>(null) }
    val partBilling = remember(head?.id) { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(doc) { loadPartBilling(doc, ctx, partBilling) }
    LaunchedEffect(head?.id, reload.intValue) {
        val t = tok ?: return@LaunchedEffect
        val txn = head?.id ?: return@LaunchedEffect
        copies.value = runCatching { HopJsonApi.get(t, "/api/v1/hop/party-transactions/$txn/copies").asJsonArray.map { it.asJsonObject } }.getOrDefault(emptyList())
        copies.value.map { it["id"].asString }.filter { it !in thumbs }.forEach { cid ->
            thumbs[cid] = runCatching { HopBinApi.bytes(t, "/api/v1/hop/party-transactions/$txn/copies/$cid") }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onClose) { Text("Back") }
        Text(listOfNotNull(head?.docTitle, head?.docNumber, head?.docDate?.take(10)).joinToString(" · "))
        Text(doc.party?.name.orEmpty())
        doc.lines.orEmpty().forEach { l ->
            Text("${l.itemName.orEmpty()} · ${hopNum(l.qty ?: 0.0)} × ${hopNum(l.rate ?: 0.0)} · GST ${hopNum(l.taxPct ?: 0.0)}%")
        }
        Text("Total " + wkInr(doc.totals?.grandTotal ?: head?.totalAmount ?: 0.0) + (head?.status?.let { " · $it" } ?: ""))
        head?.balanceAmount?.takeIf { head.txnType in listOf(1, 2) }?.let { Text("Balance " + wkInr(it)) }
        partBilling.value?.let { pb ->
            Text(ctx.getString(R.string.part_billing_title) + " · " + ctx.getString(when (pb["status"]?.asString) {
                "closed" -> R.string.part_billing_closed
                "part" -> R.string.part_billing_part
                else -> R.string.part_billing_open }))
            pb.getAsJsonArray("lines")?.forEach { l ->
                val o = l.asJsonObject
                Text("${o["item_name"]?.asString.orEmpty()} · " + ctx.getString(R.string.part_billing_already) +
                    " ${hopNum(o["billed"]?.asDouble ?: 0.0)} · " + ctx.getString(R.string.part_billing_left) + " ${hopNum(o["left"]?.asDouble ?: 0.0)}")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = {
                scope.launch {
                    msg.value = runCatching { downloadHopDocPdf(vm, preview)?.let { (bytes, name) -> HopDocPdfExporter.saveToDownloads(ctx, name, bytes) } }
                        .getOrNull()?.let { "PDF saved to Downloads" } ?: "Could not save the PDF"
                }
            }) { Text("Download PDF") }
            Button(onClick = {
                scope.launch {
                    runCatching { downloadHopDocPdf(vm, preview)?.let { (bytes, name) -> HopDocPdfExporter.sharePdf(ctx, doc, bytes, name) } }
                        .onFailure { msg.value = it.message }
                }
            }) { Text("Share") }
        }
        val id = deleteId.value
        val to = CONVERT_TO[head?.txnType]
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = {
                runCatching { HopPrint.printPdf(ctx, HopDocPdfExporter.buildPdfBytes(doc), head?.docNumber ?: "document") }
                    .onFailure { msg.value = "Could not print: " + it.message }
            }) { Text("Print") }
            if (id != null && to != null && head?.status != "converted") TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch {
                    runCatching {
                        val draft = Gson().fromJson(Gson().toJsonTree(vm.hopConvertDraft(id, to)), HopCreateDocumentRequest::class.java)
                        vm.createHopDocument(draft)?.partyTxnId?.let { vm.hop.openDocPreview(it, null) }
                    }.onFailure { err.value = it.message ?: "Convert failed" }
                    busy.value = false
                }
            }) { Text("Convert to " + HopLedgerKind.fromTxnType(to)?.title?.removeSuffix("s")) }
        }
        if (id != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { onEdit(id) }) { Text("Edit bill") }
            // The first tap asks the reason, the second cancels with it.
            TextButton(enabled = !busy.value, onClick = {
                if (!askReason.value) askReason.value = true
                else { busy.value = true; scope.launch { cancelHopDocument(null, ctx, id, reason, preview, vm, deleteId, open, noParty, err, busy) } }
            }) { Text("Cancel bill") }
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { deleteHopDocument(null, vm, id, preview, deleteId, open, noParty, err, busy) }
            }) { Text("Delete bill") }
        }
        if (id != null && askReason.value) Field(stringResource(R.string.override_reason_label), reason)
        if (id != null) TextButton(onClick = { repeat.value = true }) { Text("Repeat this bill") }
        if (repeat.value && id != null) HopRepeatBillDialog(tok.orEmpty(), null, id) { repeat.value = false }
        if (id != null && tok != null) {
            HopShareRow(id, doc.upi?.link, doc.upi?.amount)
            TextButton(onClick = { scope.launch { SendBillSmsJob(tok, id, msg).execute() } }) { Text("Send bill by SMS") }
            if (head?.txnType in listOf(1, 2)) TextButton(onClick = {
                linking.value = !linking.value
                if (linking.value) scope.launch { loadUnusedPayments(tok, id, due, pays, linkErr) }
            }) { Text("Link payments") }
            if (linking.value) {
                Text("Due " + wkInr(due.value))
                if (pays.value.isEmpty()) Text("No unused payments of this party")
                pays.value.forEach { p ->
                    val pid = p["id"].asLong
                    Text("${p["txn_number"]?.asString.orEmpty()} · ${p["txn_date"]?.asString.orEmpty()} · unused " + wkInr(p["unused"]?.asDouble ?: 0.0))
                    OutlinedTextField(pick[pid].orEmpty(), { pick[pid] = it }, label = { Text("Link amount") }, singleLine = true)
                }
                if (pays.value.isNotEmpty()) Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { submitLinkPayments(tok, id, pick, { vm.hop.openDocPreview(id, null) }, linking, linkErr, busy) }
                }) { Text("Link") }
                linkErr.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            }
            Text("GST references")
            Field("IRN", irn); Field("Ack no.", ack); Field(ctx.getString(R.string.bill_eway_no), eway)
            TextButton(onClick = { scope.launch { SaveGstRefsJob(tok, id, irn, ack, eway, msg).execute() } }) { Text("Save GST references") }
            if (copies.value.isNotEmpty()) Text("Copies of the bill")
            copies.value.forEach { c ->
                val cid = c["id"].asString
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    thumbs[cid]?.let { Image(it, null, Modifier.size(48.dp)) }
                    TextButton(onClick = { full.value = c }) { Text(c["name"]?.asString ?: "Copy $cid") }
                }
            }
            full.value?.let { c ->
                val cid = c["id"].asString
                thumbs[cid]?.let { Image(it, null, Modifier.fillMaxWidth()) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { scope.launch { deleteBillCopy(tok, id, cid, thumbs, full, reload, msg) } }) { Text("Delete copy") }
                    TextButton(onClick = { full.value = null }) { Text("Close copy") }
                }
            }
        }
        msg.value?.let { Text(it) }
        if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFB91C1C))
    }
}
