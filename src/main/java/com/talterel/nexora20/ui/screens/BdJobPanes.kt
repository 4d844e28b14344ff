/*
 * Plain panes of the BD shell: My Day (figures, season
 * overview, To-Do summary, global search), My To-Do, Market Visit (DSR) and the Order Desk's
 * filled orders. Each reads and drives
 * its ViewModel through AuthViewModel; DashboardScreen's BD shell shows them.
 */
package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.findLastVisitForParty
import com.talterel.nexora20.util.formatVisitDateLabel
import com.talterel.nexora20.util.lastVisitConversationLines
import java.time.LocalDate

@Composable
private fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

/** My Day: the search bar, the day's figures, the season overview and the To-Do summary. */
@Composable
fun BdMyDayPane(vm: AuthViewModel, onOpenTodo: () -> Unit) {
    val myDay by vm.myDay.collectAsState()
    val error by vm.myDayError.collectAsState()
    val summary by vm.personalTodoSummary.collectAsState()
    val query by vm.globalSearchQuery.collectAsState()
    val results by vm.globalSearchResults.collectAsState()
    LaunchedEffect(Unit) {
        vm.loadMyDay()
        vm.bd.fetchPersonalTodoSummary()
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, { vm.setGlobalSearchQuery(it) }, label = { Text("Search") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        results?.takeIf { query.isNotBlank() }?.let { r ->
            Text("${r.totalCount()} results")
            r.distributors.orEmpty().forEach { Text("Distributor: ${it.firmName ?: it.name}") }
            r.retailers.orEmpty().forEach { Text("Retailer: ${it.firmName ?: it.name}") }
            r.orders.orEmpty().forEach { Text("Order: ${it.orderRefNo}") }
            r.articleMaster.orEmpty().forEach { Text("Article: ${it.itemKey}") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val home = myDay?.home
        home?.counts?.let { c ->
            Heading("Today")
            Text("Distributors ${c.distributors ?: 0} · Retailers ${c.retailers ?: 0}")
            Text("Filled orders ${c.filledOrders ?: 0} · Articles ${c.articles ?: 0}")
            Text("Pending actions ${c.pendingActions ?: 0}")
        }
        home?.targetAchievement?.takeIf { it.hasTarget == true }?.let { t ->
            Text("Target ${t.label.orEmpty()}: ${t.achievement ?: 0.0} of ${t.target ?: 0.0} ${t.unit.orEmpty()} (${t.percentage ?: 0.0}%)")
        }
        home?.pendingActions.orEmpty().forEach { Text("• ${it.title.orEmpty()} — ${it.detail.orEmpty()}") }
        myDay?.seasons.orEmpty().takeIf { it.isNotEmpty() }?.let { seasons ->
            Heading("Season overview")
            seasons.forEach { Text("${it.displayTitle()}: ${it.totalPieceQty ?: 0.0} pcs") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("To-Do: ${summary?.resolvedPendingCount() ?: 0} pending")
            TextButton(onClick = onOpenTodo) { Text("Open To-Do") }
        }
        summary?.preview.orEmpty().forEach { Text("• ${it.taskTitle.orEmpty()}") }
        home?.recentVisits.orEmpty().takeIf { it.isNotEmpty() }?.let { visits ->
            Heading("Recent visits")
            visits.forEach { Text("${it.visitDate.orEmpty()} · ${it.partyName.orEmpty()}") }
        }
    }
}

/** My To-Do: add a task; each task can be done, held, reopened, snoozed, edited or deleted. */
@Composable
fun BdTodoPane(vm: AuthViewModel) {
    val todos by vm.personalTodos.collectAsState()
    val error by vm.personalTodosError.collectAsState()
    var text by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Long?>(null) }
    // The task whose snooze choices are open, and the date and time typed for it.
    var snoozing by remember { mutableStateOf<Long?>(null) }
    var snoozeAt by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadPersonalTodos() }
    ReminderSetupHost(vm)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, label = { Text("New task") }, singleLine = true, modifier = Modifier.weight(1f))
            Button(onClick = {
                editing?.let { id -> vm.bd.savePersonalTodo(id, PersonalTodoRequest(text.trim())) { ok -> if (ok) { text = ""; editing = null } } }
                    ?: vm.bd.quickAddPersonalTodo(text) { ok -> if (ok) text = "" }
            }) { Text(if (editing == null) "Add" else "Save") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        todos.forEach { t ->
            val id = t.id ?: return@forEach
            Column {
                Text("${t.taskTitle.orEmpty()} · ${t.status.orEmpty()}${t.reminderDatetime?.let { " · remind ${it.take(16).replace('T', ' ')}" }.orEmpty()}",
                    fontWeight = FontWeight.Medium)
                Row {
                    if (t.status == "open") {
                        TextButton(onClick = { vm.togglePersonalTodoDone(id) }) { Text("Done") }
                        TextButton(onClick = { vm.bd.markPersonalTodoHold(id) }) { Text("Hold") }
                        TextButton(onClick = { snoozing = id.takeIf { snoozing != it } }) { Text("Snooze") }
                    } else TextButton(onClick = { vm.restorePersonalTodo(id) }) { Text("Reopen") }
                    TextButton(onClick = { editing = id; text = t.taskTitle.orEmpty() }) { Text("Edit") }
                    TextButton(onClick = { vm.deletePersonalTodo(id) }) { Text("Delete") }
                }
                // The choices the reminder's Remind Later offers: presets, or a date and time of the user's.
                if (snoozing == id) {
                    listOf("30m" to "In 30 minutes", "1h" to "In 1 hour", "tomorrow_morning" to "Tomorrow morning (9:00)").forEach { (preset, label) ->
                        TextButton(onClick = { snoozing = null; vm.bd.snoozePersonalTodo(id, preset = preset) }) { Text(label) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(snoozeAt, { snoozeAt = it }, label = { Text("Date & time (yyyy-MM-dd HH:mm)") }, singleLine = true, modifier = Modifier.weight(1f))
                        TextButton(onClick = {
                            runCatching { java.time.LocalDateTime.parse(snoozeAt.trim().replace(' ', 'T')) }.getOrNull()?.let { at ->
                                snoozing = null
                                vm.bd.snoozePersonalTodo(id, reminderDatetime = at.atZone(java.time.ZoneId.systemDefault())
                                    .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                            }
                        }) { Text("Snooze until") }
                    }
                }
            }
        }
    }
}

/** Market Visit (DSR): the day's visits; a form records a new one (or a draft) or edits the one picked. */
@Composable
fun BdMarketVisitPane(vm: AuthViewModel) {
    val visits by vm.dsrVisits.collectAsState()
    val error by vm.dsrError.collectAsState()
    val saving by vm.isDsrSaving.collectAsState()
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var editing by remember { mutableStateOf<Long?>(null) }
    var customer by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var order by remember { mutableStateOf("") }
    var remarks by remember { mutableStateOf("") }
    val clear = { editing = null; customer = ""; location = ""; order = ""; remarks = "" }
    val formDraft by vm.marketVisitFormDraft.collectAsState()
    LaunchedEffect(date) { if (date.length == 10) vm.bd.fetchDsrVisits(date = date) }
    LaunchedEffect(formDraft) { formDraft?.let { customer = it.shopName; location = it.location; remarks = it.smRemarks } }
    // The visit month's archive: its visits, and the party's last visit before this one.
    val archive by vm.dsrArchiveVisits.collectAsState()
    LaunchedEffect(date, visits) { if (date.length == 10) runCatching { vm.loadDsrArchive(date.take(4), date.substring(5, 7)) } }
    val lastVisit = findLastVisitForParty(archive, "Retailer visit", null, null, customer, editing)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(date, { date = it }, label = { Text("Visit date") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(customer, { customer = it }, label = { Text("Customer name") }, singleLine = true, modifier = Modifier.weight(1f))
            VisitingCardScanButton(vm, onUseDetails = { f ->
                customer = f.company.orEmpty().ifBlank { f.contactPerson.orEmpty() }; location = f.city.orEmpty().ifBlank { f.address.orEmpty() }
            })
        }
        lastVisit?.let { v ->
            Text("Last visit ${formatVisitDateLabel(v.visitDate)}", fontWeight = FontWeight.SemiBold)
            lastVisitConversationLines(v).forEach { Text("  $it", style = MaterialTheme.typography.bodySmall) }
        }
        OutlinedTextField(location, { location = it }, label = { Text("Location") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(order, { order = it }, label = { Text("Order (lacs)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(remarks, { remarks = it }, label = { Text("Remarks") }, modifier = Modifier.fillMaxWidth())
        Button(enabled = !saving && customer.isNotBlank(), onClick = {
            val request = DsrMarketVisitRequest(visitDate = date, customerName = customer.trim(), location = location.ifBlank { null },
                orderLacs = order.toDoubleOrNull(), smRemarks = remarks.ifBlank { null })
            editing?.let { vm.bd.updateDsrVisit(it, request) { clear() } } ?: vm.bd.saveDsrVisit(request) { clear() }
        }) { Text(if (editing == null) "Save visit" else "Update visit") }
        TextButton(enabled = !saving && customer.isNotBlank() && editing == null, onClick = {
            vm.bd.saveDsrVisit(DsrMarketVisitRequest(visitDate = date, customerName = customer.trim(), location = location.ifBlank { null },
                smRemarks = remarks.ifBlank { null }, isDraft = true)) { clear() }
        }) { Text("Save as draft") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Heading("Visits on $date")
        visits.forEach { v ->
            val id = v.id ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${v.customerName.orEmpty()} · ${v.location.orEmpty()} · ${v.orderLacs ?: 0.0} lacs", modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    editing = id; customer = v.customerName.orEmpty(); location = v.location.orEmpty()
                    order = v.orderLacs?.toString().orEmpty(); remarks = v.smRemarks.orEmpty()
                }) { Text("Edit") }
                TextButton(onClick = { vm.bd.deleteDsrVisit(id, v.visitDate) {} }) { Text("Delete") }
            }
        }
        Heading("This month's visits (${archive.size})")
        archive.forEach { v -> Text("${v.visitDate.orEmpty()} · ${v.customerName.orEmpty()}" + if (v.isDraft == true) " · draft" else "") }
        BdMarketVisitDesk(vm, date)
    }
}

/** Order Desk, filled orders: upload a file (answering the server's questions), list, open, delete. */
@Composable
fun BdFilledOrdersPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val desk = vm.orderDesk
    val orders by vm.filledOrders.collectAsState()
    val prompt by vm.foUploadPrompt.collectAsState()
    val uploading by vm.isFoUploading.collectAsState()
    val error by vm.foUploadError.collectAsState()
    val detail by vm.filledOrderDetail.collectAsState()
    val distributors by vm.bd.distributors.collectAsState()
    var season by remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) vm.uploadFoSheet(ctx, uri) }
    LaunchedEffect(Unit) { vm.refreshFilledOrders() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(enabled = !uploading, onClick = { picker.launch(arrayOf("*/*")) }) { Text("Upload filled order") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when (val p = prompt) {
            is FoUploadPrompt.ConfirmDistributor -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Distributor: ${p.suggested?.displayName ?: p.suggested?.firmName ?: "—"}?", Modifier.weight(1f))
                TextButton(onClick = { desk.confirmFoDistributorSuggested() }) { Text("Yes") }
                TextButton(onClick = { desk.rejectFoDistributorSuggested() }) { Text("Pick another") }
            }
            is FoUploadPrompt.PickDistributorManual -> {
                Text(p.message ?: "Pick the distributor")
                distributors.forEach { d -> d.id?.let { id -> TextButton(onClick = { desk.confirmFoDistributorManual(id) }) { Text(d.displayName()) } } }
            }
            is FoUploadPrompt.PickQtyColumn -> {
                Text(p.message ?: "Pick the quantity column")
                p.candidates.forEach { col -> col.columnLabel?.let { l -> TextButton(onClick = { desk.confirmFoQtyColumn(l) }) { Text("Column: $l") } } }
            }
            is FoUploadPrompt.ConfirmSeason -> Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(season, { season = it }, label = { Text("Season") }, singleLine = true, modifier = Modifier.weight(1f))
                TextButton(onClick = { desk.confirmFoSeason(season, false) }) { Text("Use") }
                p.lastSeason?.let { TextButton(onClick = { desk.confirmFoSeason(null, true) }) { Text(it) } }
            }
            is FoUploadPrompt.ConfirmSave -> TextButton(onClick = { desk.confirmFoSave() }) { Text("Save filled order") }
            is FoUploadPrompt.ConfirmReplace -> Row {
                TextButton(onClick = { desk.confirmFoReplace() }) { Text("Replace") }
                TextButton(onClick = { desk.confirmFoMerge() }) { Text("Add to existing") }
            }
            null -> Unit
        }
        Heading("Filled orders")
        orders.forEach { fo ->
            val id = fo.id ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${fo.sourceFilename.orEmpty()} · ${fo.distributorName.orEmpty()} · ${fo.totalPieceQty ?: 0.0} pcs", Modifier.weight(1f))
                TextButton(onClick = { desk.openFilledOrderDetail(id) }) { Text("Open") }
                TextButton(onClick = { desk.deleteFilledOrder(id) }) { Text("Delete") }
            }
        }
        detail?.filledOrder?.let { fo ->
            Heading(fo.sourceFilename.orEmpty())
            detail?.items.orEmpty().forEach { Text("${it.itemKey.orEmpty()}: ${it.finalPieceQty ?: 0.0} pcs") }
            TextButton(onClick = { desk.clearFilledOrderDetail() }) { Text("Close") }
        }
    }
}
