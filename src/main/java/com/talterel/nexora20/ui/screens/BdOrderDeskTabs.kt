package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.readUriBytes

@Composable
private fun DeskHeading(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

@Composable
private fun DeskColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }

/** Order Desk tab 1: an SO pack is analysed and matched with its filled order; the match runs open and delete. */
@Composable
fun BdSalesOrdersPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val busy by vm.isSoPackUploading.collectAsState()
    val tip by vm.soPackBusyTip.collectAsState()
    val analyzed by vm.soPackAnalyze.collectAsState()
    val pick by vm.soPackFoPickPrompt.collectAsState()
    val noSheet by vm.noSheetPrompt.collectAsState()
    val replace by vm.soReplaceConfirmPrompt.collectAsState()
    val split by vm.soSplitOrAdditionalPrompt.collectAsState()
    val runs by vm.orderMatchRuns.collectAsState()
    val detail by vm.orderMatchDetail.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readUriBytes(ctx, uri)?.let { vm.analyzeSoPack(it, uri.lastPathSegment ?: "so_pack.pdf") }
    }
    LaunchedEffect(Unit) { vm.fetchOrderMatchRuns() }
    DeskColumn {
        Button(enabled = !busy, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload SO Pack") }
        if (busy) Text(tip)
        analyzed?.soSummary.orEmpty().forEach { Text("${it.soNumber.orEmpty()} · ${it.buyerName.orEmpty()} · ${it.totalQty ?: 0.0} pcs · ₹${it.totalAmount ?: 0.0}") }
        pick?.let { p ->
            Text("Pick the order sheet for ${p.buyerLabel}")
            p.candidates.forEach { fo -> fo.id?.let { id -> TextButton(onClick = { vm.confirmSoPackFoMatch(id) }) { Text(fo.displayName()) } } }
            TextButton(onClick = { vm.requestSoDirectAmFromFoPick() }) { Text("No order sheet — save SOs") }
            TextButton(onClick = { vm.dismissSoPackFoPick() }) { Text("Dismiss") }
        }
        replace?.let { p ->
            Text("Already saved for this order sheet with other quantities:")
            p.compares.forEach { Text("${it.soNumber.orEmpty()}: ${it.old?.qty ?: 0.0} → ${it.new?.qty ?: 0.0} pcs · ₹${it.old?.net ?: 0.0} → ₹${it.new?.net ?: 0.0}") }
            TextButton(onClick = { vm.confirmSoReplace() }) { Text("Replace saved SOs") }
            TextButton(onClick = { vm.dismissSoReplaceConfirm() }) { Text("Keep saved") }
        }
        split?.let { p ->
            Text("This order sheet already has its SOs · new ${p.newQty ?: 0.0} pcs · ₹${p.newNet ?: 0.0} · order sheet left ${p.foLeftoverQty ?: 0.0} pcs")
            TextButton(onClick = { vm.confirmSoAdditional() }) { Text("Additional SO" + if (p.recommendedAction == "additional") " (suggested)" else "") }
            p.parents.forEach { par -> par.soNumber?.let { so -> TextButton(onClick = { vm.confirmSoSplit(so) }) { Text("Split of $so · ${par.overlapQty ?: 0.0} pcs shared") } } }
            TextButton(onClick = { vm.dismissSoSplitOrAdditional() }) { Text("Dismiss") }
        }
        noSheet?.let { p ->
            if (p.result != null) SoNoSheetResultDialog(p, { rfa, name, cat, done -> vm.nameRfa(rfa, name, cat, done) },
                { vm.recheckNoSheet() }, { vm.openNoSheetFirstRun() }, { vm.dismissNoSheet() })
            else SoNoSheetPlanDialog(p, { vm.confirmNoSheetSave(it) }, { vm.dismissNoSheet() })
        }
        DeskHeading("Order matches")
        runs.forEach { run ->
            val id = run.id ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${run.title()} · ${run.subtitle()}", Modifier.weight(1f))
                TextButton(onClick = { vm.openOrderMatchDetail(id) }) { Text("Open") }
                TextButton(onClick = { vm.deleteOrderMatchRun(id) }) { Text("Delete") }
            }
        }
        detail?.let { d ->
            DeskHeading(d.title())
            Text("FO ${d.foQty ?: 0.0} pcs · SO ${d.soQty ?: 0.0} pcs · Δ ${d.deltaQty ?: 0.0}")
            d.rows.orEmpty().forEach { r -> Text("${r.label()}: FO ${r.foQty ?: 0.0} · SO ${r.soQty ?: 0.0} · ${r.status.orEmpty()}") }
            TextButton(onClick = { vm.clearOrderMatchDetail() }) { Text("Close") }
        }
    }
}

/** Order Desk tab 2: commercial invoices are uploaded and linked to their sales orders; the tracking list. */
@Composable
fun BdCommercialInvoicesPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val busy by vm.isSoPackUploading.collectAsState()
    val tip by vm.soPackBusyTip.collectAsState()
    val rows by vm.orderLifecycleList.collectAsState()
    val error by vm.orderLifecycleError.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.mapNotNull { u -> readUriBytes(ctx, u)?.let { it to (u.lastPathSegment ?: "CI.pdf") } }
            .takeIf { it.isNotEmpty() }?.let { vm.uploadCommercialInvoices(it) }
    }
    LaunchedEffect(Unit) { vm.fetchOrderLifecycleList() }
    DeskColumn {
        Button(enabled = !busy, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload CI") }
        if (busy) Text(tip)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        DeskHeading("Orders and invoices")
        rows.forEach { t ->
            val id = t.trackingId ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${t.title()} · ${t.distributorName.orEmpty()} · " +
                    if (t.hasCommercialInvoice == true) "CI ${t.invoiceNo.orEmpty()} · ₹${t.ciAmount ?: 0.0}" else "no CI yet", Modifier.weight(1f))
                TextButton(onClick = { vm.deleteOrderTracking(id) }) { Text("Delete") }
            }
        }
    }
}
