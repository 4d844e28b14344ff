package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.talterel.nexora20.ui.hop.DeskColumn
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.readUriBytes
import kotlinx.coroutines.launch

@Composable
private fun DeskHeading(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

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
    val multiSo by vm.orderMatchMultiSoConflict.collectAsState()
    val pendingSo by vm.pendingSoBuckets.collectAsState()
    val deleting by vm.isOrderDeskDeleting.collectAsState()
    val scope = rememberCoroutineScope()
    // The SO of the open match waiting for the user's yes to its delete, and the SO whose families show.
    val pendingSoDelete = remember { mutableStateOf<String?>(null) }
    val focusSo = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readUriBytes(ctx, uri)?.let { vm.analyzeSoPack(it, uri.lastPathSegment ?: "so_pack.pdf") }
    }
    LaunchedEffect(Unit) { vm.fetchOrderMatchRuns() }
    LaunchedEffect(runs) { vm.refreshOrderDeskPendingSo() }
    // A several-SO prompt left open does not come back on the next visit.
    DisposableEffect(Unit) { onDispose { vm.clearOrderMatchMultiSoConfirmHandoff() } }
    SoPackBusyOverlay(busy, "SO pack", "Reading the SO pack", tip)
    // A match of several SOs: delete one picked SO or the whole match, each after a yes.
    multiSo?.let { m ->
        val step = remember(m) { mutableStateOf(MultiSoDeleteStep.Choose) }
        val chosenSo = remember(m) { mutableStateOf<String?>(null) }
        AlertDialog(onDismissRequest = { vm.dismissOrderMatchMultiSoConflict() },
            title = { Text(when (step.value) {
                MultiSoDeleteStep.Choose -> m.message ?: "This match holds several SOs"
                MultiSoDeleteStep.PickSo -> "Which SO?"
                MultiSoDeleteStep.ConfirmOne -> "Delete SO ${chosenSo.value} from this match?"
                MultiSoDeleteStep.ConfirmAll -> "Delete the whole match and its ${m.soNumbers.size} SOs?"
            }) },
            text = {
                if (step.value == MultiSoDeleteStep.PickSo) LazyColumn {
                    items(m.soNumbers.size) { i -> with(MultiSoRowContent(m.soNumbers, deleting, chosenSo, step)) { invoke(i) } }
                } else if (step.value == MultiSoDeleteStep.Choose) Text(m.soNumbers.joinToString(", "))
            },
            confirmButton = {
                when (step.value) {
                    MultiSoDeleteStep.Choose -> TextButton(onClick = { step.value = MultiSoDeleteStep.ConfirmAll }) { Text("Delete the whole match") }
                    MultiSoDeleteStep.ConfirmOne -> TextButton(enabled = !deleting, onClick = { chosenSo.value?.let { vm.deleteOrderMatchSo(m.runId, it) } }) { Text("Yes, delete SO") }
                    MultiSoDeleteStep.ConfirmAll -> TextButton(enabled = !deleting, onClick = { vm.applyOrderMatchMultiSoResolveCombined() }) { Text("Yes, delete all") }
                    MultiSoDeleteStep.PickSo -> {}
                }
            },
            dismissButton = {
                Row {
                    if (step.value == MultiSoDeleteStep.Choose) TextButton(onClick = { step.value = MultiSoDeleteStep.PickSo }) { Text("Delete one SO") }
                    TextButton(onClick = { if (step.value == MultiSoDeleteStep.Choose) vm.dismissOrderMatchMultiSoConflict() else step.value = MultiSoDeleteStep.Choose }) {
                        Text(if (step.value == MultiSoDeleteStep.Choose) "Keep" else "Back")
                    }
                }
            })
    }
    pendingSoDelete.value?.let { so ->
        AlertDialog(onDismissRequest = { pendingSoDelete.value = null },
            title = { Text("Delete SO $so from this match?") },
            confirmButton = { TextButton(onClick = { pendingSoDelete.value = null; detail?.id?.let { vm.deleteOrderMatchSo(it, so) } }) { Text("Yes, delete SO") } },
            dismissButton = { TextButton(onClick = { pendingSoDelete.value = null }) { Text("Keep") } })
    }
    DeskColumn {
        Button(enabled = !busy, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload SO Pack") }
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
            d.allSoNumbers().forEach { so ->
                val soRows = d.rows.orEmpty().filter { r -> r.soNumbers.orEmpty().any { it.trim() == so } }
                val t = d.soTotals?.get(so)
                val card = PreparedSoMatchCard(so, soRows, t,
                    SoMatchStatusSummary(match = soRows.count { it.status == "match" }, diff = soRows.count { it.status == "mismatch" }, miss = soRows.count { it.status == "missing" }),
                    SoCardMetrics(soRows.sumOf { it.foQty ?: 0.0 }, soRows.sumOf { it.soQty ?: 0.0 }, soRows.sumOf { it.deltaQty ?: 0.0 }, t?.exmill, t?.net, t?.gst, t?.total, soRows.size))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("SO $so", Modifier.weight(1f))
                    TextButton(onClick = OrderMatchToggleDetailSo(card, focusSo)) { Text("Families") }
                    d.documentForSo(so)?.takeIf { it.hasCiPdf == true }?.trackingId?.let { tid ->
                        TextButton(onClick = { scope.launch { openCiFile(ctx, tid) } }) { Text("CI file") }
                    }
                    TextButton(onClick = { OrderMatchPendingSoDeleteSetter(pendingSoDelete)(so) }) { Text("Delete SO") }
                }
                if (focusSo.value == so) {
                    summarizeFocusSoFamilies(soRows, d.soLineDetail.orEmpty(), so)
                        .forEach { f -> Text("  ${f.title()} · ${f.lineCount} line(s) · ${f.qty} pcs · ₹${f.amount}") }
                }
            }
            TextButton(onClick = { vm.clearOrderMatchDetail() }) { Text("Close") }
        }
        DeskHeading("Pending SOs")
        pendingSo.forEach { b -> Text("${b.name} · ${b.soCount} SO(s) · ${b.pendingQty} pcs · ₹${b.pendingValue} pending") }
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
    val scope = rememberCoroutineScope()
    val opening = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.fetchOrderLifecycleList() }
    SoPackBusyOverlay(busy, "Commercial invoice", "Reading the invoices", tip)
    DeskColumn {
        Button(enabled = !busy, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload CI") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        DeskHeading("Orders and invoices")
        rows.forEach { t ->
            val id = t.trackingId ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${t.title()} · ${t.distributorName.orEmpty()} · " +
                    if (t.hasCommercialInvoice == true) "CI ${t.invoiceNo.orEmpty()} · ₹${t.ciAmount ?: 0.0}" else "no CI yet", Modifier.weight(1f))
                if (t.hasCommercialInvoice == true) TextButton(enabled = !opening.value, onClick = { opening.value = true; scope.launch { openCiRowFile(ctx, id, opening) } }) { Text("Open CI") }
                TextButton(onClick = { vm.deleteOrderTracking(id) }) { Text("Delete") }
            }
        }
    }
}
