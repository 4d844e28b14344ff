package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopLedgerKind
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
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val repeat = remember { mutableStateOf(false) }
    LaunchedEffect(open.value) { if (!open.value) onClose() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onClose) { Text("Back") }
        Text(listOfNotNull(head?.docTitle, head?.docNumber, head?.docDate?.take(10)).joinToString(" · "))
        Text(doc.party?.name.orEmpty())
        doc.lines.orEmpty().forEach { l ->
            Text("${l.itemName.orEmpty()} · ${hopNum(l.qty ?: 0.0)} × ${hopNum(l.rate ?: 0.0)} · GST ${hopNum(l.taxPct ?: 0.0)}%")
        }
        Text("Total " + wkInr(doc.totals?.grandTotal ?: head?.totalAmount ?: 0.0) + (head?.status?.let { " · $it" } ?: ""))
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
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { cancelHopDocument(null, ctx, id, reason, preview, vm, deleteId, open, noParty, err, busy) }
            }) { Text("Cancel bill") }
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { deleteHopDocument(null, vm, id, preview, deleteId, open, noParty, err, busy) }
            }) { Text("Delete bill") }
        }
        if (id != null) TextButton(onClick = { repeat.value = true }) { Text("Repeat this bill") }
        if (repeat.value && id != null) HopRepeatBillDialog(NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty(), null, id) { repeat.value = false }
        msg.value?.let { Text(it) }
        if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFB91C1C))
    }
}
