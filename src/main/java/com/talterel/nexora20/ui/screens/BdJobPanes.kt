/*
 * Plain panes of the BD shell: My Day (figures, season
 * overview, To-Do summary, global search), My To-Do, Market Visit (DSR) and the Order Desk's
 * filled orders. Each reads and drives
 * its ViewModel through AuthViewModel; DashboardScreen's BD shell shows them.
 */
package com.talterel.nexora20.ui.screens

import android.content.Intent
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
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.NewDistributorCustomQa
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.data.model.SecondarySalesMonthEntry
import com.talterel.nexora20.reminders.TodoSnoozeActivity
import com.talterel.nexora20.ui.hop.HopMockChipRow
import com.talterel.nexora20.ui.hop.HopMockFilterChip
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.findLastVisitForParty
import com.talterel.nexora20.util.formatVisitDateLabel
import com.talterel.nexora20.util.lastVisitConversationLines
import com.talterel.nexora20.util.toMarketVisitFormDraft
import java.time.LocalDate
import org.json.JSONObject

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
    // Snooze opens the reminder's Remind Later for the task; back from it, the list is read again.
    val ctx = LocalContext.current
    val snooze = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.loadPersonalTodos() }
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
                        TextButton(onClick = {
                            snooze.launch(Intent(ctx, TodoSnoozeActivity::class.java).putExtra("todo_id", id).putExtra("todo_title", t.taskTitle))
                        }) { Text("Snooze") }
                    } else TextButton(onClick = { vm.restorePersonalTodo(id) }) { Text("Reopen") }
                    TextButton(onClick = { editing = id; text = t.taskTitle.orEmpty() }) { Text("Edit") }
                    TextButton(onClick = { vm.deletePersonalTodo(id) }) { Text("Delete") }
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
    val ready by vm.marketVisitDraftReady.collectAsState()
    val distributors by vm.bd.distributors.collectAsState()
    val retailers by vm.bd.retailers.collectAsState()
    val brands by vm.dsrCompetitorBrands.collectAsState()
    val categories by vm.dsrMainCategories.collectAsState()
    val reasons by vm.dsrLowStockReasons.collectAsState()
    val issues by vm.dsrVisitIssues.collectAsState()
    val placements by vm.dsrPlacementCategories.collectAsState()
    // The form is the device's market-visit draft: each change is kept, so a half-filled visit survives leaving the page,
    // and with it the visit or draft it edits.
    var f by remember { mutableStateOf(MarketVisitFormDraft(visitDate = LocalDate.now().toString())) }
    val editing = f.editingVisitId
    val editingDraft = f.editingDraft
    val set: (MarketVisitFormDraft) -> Unit = { f = it; vm.updateMarketVisitFormDraft(it) }
    val date = f.visitDate
    val open: (DsrMarketVisit) -> Unit = { v -> set(v.toMarketVisitFormDraft().copy(editingVisitId = v.id, editingDraft = v.isDraft == true)) }
    val clear = { f = MarketVisitFormDraft(visitDate = date); vm.clearMarketVisitFormDraft() }
    LaunchedEffect(ready) { if (ready) vm.marketVisitFormDraft.value?.let { d -> f = d.copy(visitDate = d.visitDate.ifBlank { date }) } }
    LaunchedEffect(Unit) { vm.bd.fetchDistributors() }
    LaunchedEffect(date) { if (date.length == 10) vm.bd.fetchDsrVisits(date = date) }
    // The visit month's archive: its visits, and the party's last visit before this one.
    val archive by vm.dsrArchiveVisits.collectAsState()
    LaunchedEffect(date, visits) { if (date.length == 10) runCatching { vm.loadDsrArchive(date.take(4), date.substring(5, 7)) } }
    val customer = f.shopName.trim().ifBlank { retailers.firstOrNull { it.id == f.selectedRetailerId }?.displayName().orEmpty() }
        .ifBlank { f.distributor }.ifBlank { f.visitFocus.takeIf { it == "Leave" || it == "Holiday" }.orEmpty() }
    val lastVisit = findLastVisitForParty(archive, f.visitFocus.ifBlank { "Retailer visit" }, f.selectedDistributorId, f.selectedRetailerId, customer, editing)
    val save = { draft: Boolean ->
        val request = f.toVisitRequest(customer, draft)
        editing?.let { vm.bd.updateDsrVisit(it, request) { clear() } } ?: vm.bd.saveDsrVisit(request) { clear() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        VisitField("Visit date", f.visitDate) { set(f.copy(visitDate = it)) }
        VisitPick("Visit focus", VISIT_FOCUS, f.visitFocus) { set(f.copy(visitFocus = it)) }
        VisitField("Area", f.selectedArea) { set(f.copy(selectedArea = it)) }
        VisitPick("Distributor", distributors.map { it.displayName() }, f.distributor) { n ->
            set(f.copy(distributor = n, selectedDistributorId = distributors.firstOrNull { it.displayName() == n && n.isNotBlank() }?.id, selectedRetailerId = null))
        }
        val shops = retailers.filter { f.selectedDistributorId == null || it.distributorId == f.selectedDistributorId }
        VisitPick("Retailer", shops.map { it.displayName() } + "New retailer",
            if (f.addNewRetailerMode) "New retailer" else shops.firstOrNull { it.id == f.selectedRetailerId }?.displayName().orEmpty()) { n ->
            val r = shops.firstOrNull { it.displayName() == n }
            set(f.copy(addNewRetailerMode = n == "New retailer", selectedRetailerId = r?.id, shopName = r?.displayName() ?: f.shopName))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(f.shopName, { set(f.copy(shopName = it)) }, label = { Text("Customer name") }, singleLine = true, modifier = Modifier.weight(1f))
            VisitingCardScanButton(vm, onUseDetails = { c ->
                set(f.copy(shopName = c.company.orEmpty().ifBlank { c.contactPerson.orEmpty() }, location = c.city.orEmpty().ifBlank { c.address.orEmpty() },
                    ownerName = c.contactPerson.orEmpty().ifBlank { f.ownerName }, mobile = c.mobile.orEmpty().ifBlank { f.mobile },
                    addressLine = c.address.orEmpty().ifBlank { f.addressLine }))
            })
        }
        lastVisit?.let { v ->
            Text("Last visit ${formatVisitDateLabel(v.visitDate)}", fontWeight = FontWeight.SemiBold)
            lastVisitConversationLines(v).forEach { Text("  $it", style = MaterialTheme.typography.bodySmall) }
        }
        VisitField("Owner name", f.ownerName) { set(f.copy(ownerName = it)) }
        VisitField("Mobile", f.mobile) { set(f.copy(mobile = it)) }
        VisitField("City / market", f.cityMarket) { set(f.copy(cityMarket = it)) }
        VisitField("Location", f.location) { set(f.copy(location = it)) }
        VisitField("Address", f.addressLine) { set(f.copy(addressLine = it)) }
        VisitField("Area / market notes", f.areaMarketNotes) { set(f.copy(areaMarketNotes = it)) }
        VisitField("Outlet type", f.outletType) { set(f.copy(outletType = it)) }
        VisitField("Monthly HT business", f.monthlyHt) { set(f.copy(monthlyHt = it)) }
        VisitChoice("Main categories", categories, f.mainCategories) { set(f.copy(mainCategories = it)) }
        VisitPick("Existing or new", listOf("Existing", "New"), f.existingOrNew) { set(f.copy(existingOrNew = it)) }
        VisitPick("Channel", listOf("MBO", "ARS", "AWD"), f.channelType) { set(f.copy(channelType = it)) }
        VisitChoice("Brands on shelf", brands, f.brandsOnShelf) { set(f.copy(brandsOnShelf = it)) }
        VisitChoice("Top selling brands", brands, f.topSelling) { set(f.copy(topSelling = it)) }
        VisitField("Why BD wins", f.whyWin.joinToString(", ")) { set(f.copy(whyWin = it.split(",").map(String::trim).filter(String::isNotEmpty))) }
        VisitField("Why other brands win", f.whyOtherBrandsWin.joinToString(", ")) { set(f.copy(whyOtherBrandsWin = it.split(",").map(String::trim).filter(String::isNotEmpty))) }
        VisitField("BD availability", f.bdAvailable) { set(f.copy(bdAvailable = it)) }
        VisitChoice("Low-stock reasons", reasons, f.lowStockReason) { set(f.copy(lowStockReason = it)) }
        VisitField("Other low-stock reason", f.lowStockOther) { set(f.copy(lowStockOther = it)) }
        VisitField("BD sells well", f.sellsWell) { set(f.copy(sellsWell = it)) }
        VisitField("BD not moving", f.notMoving) { set(f.copy(notMoving = it)) }
        VisitField("Fast price points", f.pricePoints) { set(f.copy(pricePoints = it)) }
        VisitField("Competitor price points", f.competitorPricePoints) { set(f.copy(competitorPricePoints = it)) }
        VisitChoice("Visit issues", issues, f.issues) { set(f.copy(issues = it)) }
        VisitField("Issue detail", f.issueDetail) { set(f.copy(issueDetail = it)) }
        VisitField("Other issue", f.issueOther) { set(f.copy(issueOther = it)) }
        VisitField("Pending since", f.pendingSince) { set(f.copy(pendingSince = it)) }
        VisitField("Expects from BD", f.expectsFromBd) { set(f.copy(expectsFromBd = it)) }
        VisitChoice("Placement", placements, f.placeCategories) { set(f.copy(placeCategories = it)) }
        VisitField("Other placement", f.placementOther) { set(f.copy(placementOther = it)) }
        VisitField("Order potential (Rs)", f.orderPotentialRs) { set(f.copy(orderPotentialRs = it)) }
        VisitField("Unlockers", f.unlockers.joinToString(", ")) { set(f.copy(unlockers = it.split(",").map(String::trim).filter(String::isNotEmpty))) }
        VisitField("Response", f.response) { set(f.copy(response = it)) }
        VisitField("Next action", f.nextAction) { set(f.copy(nextAction = it)) }
        VisitField("Responsible", f.responsible) { set(f.copy(responsible = it)) }
        VisitField("Follow-up date", f.followUpDate) { set(f.copy(followUpDate = it)) }
        VisitPick("Opportunity score", listOf("A", "B", "C", "D"), f.opportunityScore) { set(f.copy(opportunityScore = it)) }
        VisitPick("Customer type", listOf("A", "B", "C"), f.customerTypeAbc) { set(f.copy(customerTypeAbc = it)) }
        VisitPick("Order placed", listOf("Yes", "No"), f.orderPlacedYn) { set(f.copy(orderPlacedYn = it)) }
        VisitField("Bed (lacs)", f.bedLacs) { set(f.copy(bedLacs = it)) }
        VisitField("Bath (lacs)", f.bathLacs) { set(f.copy(bathLacs = it)) }
        VisitField("TOB (lacs)", f.tobLacs) { set(f.copy(tobLacs = it)) }
        VisitField("Others (lacs)", f.othersLacs) { set(f.copy(othersLacs = it)) }
        Heading("Secondary sales")
        f.secondarySalesEntries.forEachIndexed { i, e ->
            val put = { n: SecondarySalesMonthEntry -> set(f.copy(secondarySalesEntries = f.secondarySalesEntries.toMutableList().also { it[i] = n })) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e.key(), Modifier.weight(0.6f))
                OutlinedTextField(e.amountLacs, { put(e.copy(amountLacs = it)) }, label = { Text("Lacs") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(e.notes, { put(e.copy(notes = it)) }, label = { Text("Notes") }, singleLine = true, modifier = Modifier.weight(1f))
                TextButton(onClick = { set(f.copy(secondarySalesEntries = f.secondarySalesEntries - e)) }) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(f.secondarySalesMonth, { set(f.copy(secondarySalesMonth = it)) }, label = { Text("Month") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(f.secondarySalesYear, { set(f.copy(secondarySalesYear = it)) }, label = { Text("Year") }, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                val e = SecondarySalesMonthEntry(f.secondarySalesYear.toIntOrNull() ?: 0, f.secondarySalesMonth.toIntOrNull() ?: 0)
                if (e.year >= 2000 && e.month in 1..12 && f.secondarySalesEntries.none { it.key() == e.key() })
                    set(f.copy(secondarySalesEntries = (f.secondarySalesEntries + e).sortedBy { it.key() }))
            }) { Text("Add month") }
        }
        if (f.visitFocus == "New distributor") {
            Heading("New distributor")
            VisitField("Last FY turnover", f.ndLastFyTurnover) { set(f.copy(ndLastFyTurnover = it)) }
            VisitField("Current brands", f.ndCurrentBrands) { set(f.copy(ndCurrentBrands = it)) }
            VisitField("Top brands' monthly sales", f.ndTopBrandsMonthlySales) { set(f.copy(ndTopBrandsMonthlySales = it)) }
            VisitField("Category monthly sales", f.ndCategoryMonthlySales) { set(f.copy(ndCategoryMonthlySales = it)) }
            VisitField("Sales team size", f.ndSalesTeamSize) { set(f.copy(ndSalesTeamSize = it)) }
            VisitField("Field sales people", f.ndFieldSalesCount) { set(f.copy(ndFieldSalesCount = it)) }
            VisitField("Active retailers", f.ndActiveRetailersCount) { set(f.copy(ndActiveRetailersCount = it)) }
            VisitField("Outlets billed monthly", f.ndMonthlyBillingOutlets) { set(f.copy(ndMonthlyBillingOutlets = it)) }
            VisitField("Strongest market", f.ndStrongestMarket) { set(f.copy(ndStrongestMarket = it)) }
            VisitField("Coverage areas", f.ndCoverageAreas) { set(f.copy(ndCoverageAreas = it)) }
            VisitPick("Competing brands", listOf("Yes", "No"), f.ndCompetingBrandsYn) { set(f.copy(ndCompetingBrandsYn = it)) }
            VisitField("Competing brands list", f.ndCompetingBrandsList) { set(f.copy(ndCompetingBrandsList = it)) }
            VisitField("Credit period", f.ndCreditPeriod) { set(f.copy(ndCreditPeriod = it)) }
            VisitField("Initial investment", f.ndInitialInvestment) { set(f.copy(ndInitialInvestment = it)) }
            VisitField("Monthly target commitment", f.ndMonthlyTargetCommit) { set(f.copy(ndMonthlyTargetCommit = it)) }
            VisitField("Outlets to activate in 3-6 months", f.ndOutletsActivate3To6Months) { set(f.copy(ndOutletsActivate3To6Months = it)) }
            f.ndCustomQa.forEachIndexed { i, q ->
                val put = { n: NewDistributorCustomQa -> set(f.copy(ndCustomQa = f.ndCustomQa.toMutableList().also { it[i] = n })) }
                VisitField("Question", q.question) { put(q.copy(question = it)) }
                VisitField("Answer", q.answer) { put(q.copy(answer = it)) }
            }
            TextButton(onClick = { set(f.copy(ndCustomQa = f.ndCustomQa + NewDistributorCustomQa())) }) { Text("Add question") }
        }
        VisitField("Remarks", f.smRemarks) { set(f.copy(smRemarks = it)) }
        Button(enabled = !saving && customer.isNotBlank(), onClick = { save(false) }) { Text(if (editing == null) "Save visit" else "Update visit") }
        TextButton(enabled = !saving && customer.isNotBlank() && (editing == null || editingDraft), onClick = { save(true) }) { Text("Save as draft") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Heading("Visits on $date")
        visits.forEach { v ->
            val id = v.id ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${v.customerName.orEmpty()} · ${v.location.orEmpty()} · ${v.orderLacs ?: 0.0} lacs", modifier = Modifier.weight(1f))
                TextButton(onClick = { open(v) }) { Text("Edit") }
                TextButton(onClick = { vm.bd.deleteDsrVisit(id, v.visitDate) { if (editing == id) clear() } }) { Text("Delete") }
            }
        }
        Heading("This month's visits (${archive.size})")
        archive.forEach { v -> Text("${v.visitDate.orEmpty()} · ${v.customerName.orEmpty()}" + if (v.isDraft == true) " · draft" else "") }
        BdMarketVisitDesk(vm, date, open)
    }
}

/** The visit focuses the visit form offers (as DsrVisitFormMapper reads them back). */
private val VISIT_FOCUS = listOf("Retailer visit", "Distributor visit", "New distributor", "Leave", "Holiday")

@Composable
private fun VisitField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())

/** Chips of [options], any number of them chosen. */
@Composable
private fun VisitChoice(label: String, options: List<String>, chosen: List<String>, onChange: (List<String>) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelMedium)
    HopMockChipRow { (options + chosen).distinct().forEach { o -> HopMockFilterChip(o, o in chosen) { onChange(if (o in chosen) chosen - o else chosen + o) } } }
}

/** Chips of [options], one of them chosen (tapped again, none). */
@Composable
private fun VisitPick(label: String, options: List<String>, chosen: String, onPick: (String) -> Unit) =
    VisitChoice(label, options, listOf(chosen).filter { it.isNotBlank() }) { onPick(it.lastOrNull { o -> o != chosen }.orEmpty()) }

/**
 * The visit form as the server's visit: its own columns, and the answers with no column of their own in
 * visit_intel_json under the keys DsrVisitFormMapper reads back. The customer_type column reads back as both the
 * opportunity score and the customer type, so it holds the type only where the two agree, else it is sent empty.
 */
private fun MarketVisitFormDraft.toVisitRequest(customer: String, draft: Boolean): DsrMarketVisitRequest {
    val newDistributor = visitFocus == "New distributor"
    val intel = mapOf(
        "visit_focus" to visitFocus, "selected_area" to selectedArea, "distributor_id" to selectedDistributorId,
        "retailer_id" to selectedRetailerId, "add_new_retailer" to addNewRetailerMode.takeIf { it }, "area_market_notes" to areaMarketNotes,
        "distributor" to distributor, "address_line" to addressLine, "outlet_type" to outletType, "main_categories" to mainCategories,
        "brands_on_shelf" to brandsOnShelf, "top_selling_brands" to topSelling, "why_bd_wins" to whyWin,
        "why_other_brands_win" to whyOtherBrandsWin, "bd_availability" to bdAvailable, "low_stock_reasons" to lowStockReason,
        "low_stock_other" to lowStockOther, "bd_sells_well" to sellsWell, "bd_not_moving" to notMoving,
        "fast_price_points" to pricePoints, "competitor_fast_price_points" to competitorPricePoints, "ratings" to ratings,
        "issues" to issues, "issue_detail" to issueDetail, "issue_other" to issueOther, "pending_since" to pendingSince,
        "expects_from_bd" to expectsFromBd, "placement_categories" to placeCategories, "placement_other" to placementOther,
        "order_potential_rs" to orderPotentialRs, "unlockers" to unlockers, "retailer_response" to response,
        "next_action" to nextAction, "responsible" to responsible, "follow_up_date" to followUpDate,
        "opportunity_score" to opportunityScore, "customer_type" to customerTypeAbc, "sm_remarks" to smRemarks,
        "monthly_ht_business" to monthlyHt, "order_placed_yn" to orderPlacedYn, "bed_lacs" to bedLacs, "bath_lacs" to bathLacs,
        "tob_lacs" to tobLacs, "others_lacs" to othersLacs, "secondary_sales_month" to secondarySalesMonth,
        "secondary_sales_year" to secondarySalesYear,
        "secondary_sales_entries" to secondarySalesEntries.map { mapOf("year" to it.year, "month" to it.month, "amount_lacs" to it.amountLacs, "notes" to it.notes) },
        "new_distributor_qa" to if (!newDistributor) null else mapOf(
            "last_fy_turnover" to ndLastFyTurnover, "current_brands" to ndCurrentBrands, "top_brands_monthly_sales" to ndTopBrandsMonthlySales,
            "category_monthly_sales" to ndCategoryMonthlySales, "sales_team_size" to ndSalesTeamSize, "field_sales_count" to ndFieldSalesCount,
            "active_retailers_count" to ndActiveRetailersCount, "monthly_billing_outlets" to ndMonthlyBillingOutlets,
            "strongest_market" to ndStrongestMarket, "coverage_areas" to ndCoverageAreas, "competing_brands_yn" to ndCompetingBrandsYn,
            "competing_brands_list" to ndCompetingBrandsList, "credit_period" to ndCreditPeriod, "initial_investment" to ndInitialInvestment,
            "monthly_target_commit" to ndMonthlyTargetCommit, "outlets_activate_3_6_months" to ndOutletsActivate3To6Months,
            "custom_qa" to ndCustomQa.filter { it.question.isNotBlank() || it.answer.isNotBlank() }.map { mapOf("question" to it.question, "answer" to it.answer) }),
    ).filterValues { it != null && it != "" && it != emptyList<Any>() && it != emptyMap<String, Any>() }
    return DsrMarketVisitRequest(
        visitDate = visitDate, customerName = customer, location = location.ifBlank { null }, ownerName = ownerName.ifBlank { null },
        contactNos = mobile.ifBlank { null }, channelType = channelType.ifBlank { null },
        customerType = customerTypeAbc.takeIf { it == opportunityScore }.orEmpty(), address = addressLine.ifBlank { null },
        cityArea = cityMarket.ifBlank { null }, existingOrNew = existingOrNew.ifBlank { null },
        orderLacs = orderPotentialRs.toDoubleOrNull()?.div(100000.0), bed = bedLacs.ifBlank { null }, bath = bathLacs.ifBlank { null },
        tob = tobLacs.ifBlank { null }, others = othersLacs.ifBlank { null }, competitorBrands = brandsOnShelf.joinToString(", ").ifBlank { null },
        brandingYn = if (placeCategories.isNotEmpty() || placementOther.isNotBlank()) "Y" else null, retailerFeedback = response.ifBlank { null },
        smRemarks = smRemarks.ifBlank { null }, visitIntelJson = JSONObject(intel).toString(), isDraft = draft,
        draftPartyKind = if (newDistributor) "distributor" else if (addNewRetailerMode) "retailer" else null,
        linkedDistributorId = selectedDistributorId, linkedRetailerId = selectedRetailerId, areaText = selectedArea.ifBlank { null },
    )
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
