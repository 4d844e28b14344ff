package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopExpenseCategory
import com.talterel.nexora20.data.model.HopDocLineDraft
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopOpenBill
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.data.model.HopPartyDocumentEditData
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.ui.hop.HeldBill
import com.talterel.nexora20.ui.hop.HeldLine
import com.talterel.nexora20.ui.hop.HopAiScanBar
import com.talterel.nexora20.ui.hop.HopBarcodeScan
import com.talterel.nexora20.ui.hop.HopExtraFields
import com.talterel.nexora20.ui.hop.HopHeldBills
import com.talterel.nexora20.ui.hop.HopHeldBillsBar
import com.talterel.nexora20.ui.hop.HopImportDialog
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopOfflineBillsBar
import com.talterel.nexora20.ui.hop.HopPhotoMatchDialog
import com.talterel.nexora20.ui.hop.HopProductPhotoPicker
import com.talterel.nexora20.ui.hop.HopNewSupplierDialog
import com.talterel.nexora20.ui.hop.HopVoiceBillBar
import com.talterel.nexora20.ui.hop.addScannedItem
import com.talterel.nexora20.ui.hop.bulkUpdateApply
import com.talterel.nexora20.ui.hop.bulkUpdatePreview
import com.talterel.nexora20.ui.hop.lookupEditingForMatch
import com.talterel.nexora20.ui.hop.readUriBytes
import com.talterel.nexora20.ui.hop.removeProductPhoto
import com.talterel.nexora20.ui.hop.sendPhotoAfterSave
import com.talterel.nexora20.ui.hop.shrinkPickedPhoto
import com.talterel.nexora20.ui.hop.startScanWithEmptyList
import com.talterel.nexora20.ui.plan.PlanApi
import com.talterel.nexora20.ui.plan.TeamMember
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.HopGstState
import com.talterel.nexora20.util.HopSettingsSync
import com.talterel.nexora20.util.HopShipAddresses
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

// Plain Business pages: parties, the sale and purchase document lists with their create form, the item master and stock.

private val INR = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }

/** A one-line text field bound to [state]; the Business and Distribution panes' form rows. */
@Composable
internal fun Field(label: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Customers and suppliers: list with balances, add / edit (duplicate check, GSTIN look-up), delete, merge, ledger. */
@Composable
internal fun HopPartiesPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val customers by vm.customers.collectAsState()
    val vendors by vm.hopVendors.collectAsState()
    val editing = remember { mutableStateOf<Pair<String, Customer?>?>(null) }
    val ledgerOf = remember { mutableStateOf<Customer?>(null) }
    val scope = rememberCoroutineScope()
    // Select mode (null: off): customers by their id, suppliers by minus theirs; the delete asked, its in-use count, its message.
    val partySel = remember { mutableStateOf<Set<Long>?>(null) }
    val askPartyDel = remember { mutableStateOf(false) }
    val partyInUse = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val partyDelMsg = remember { mutableStateOf("") }
    // Customers given to a team member: those picked, the team, a count that reloads the list, the message.
    val assignFor = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val members = remember { mutableStateOf<List<TeamMember>>(emptyList()) }
    val boardTick = remember { mutableStateOf(0) }
    val assignMsg = remember { mutableStateOf("") }
    val groupMsg = remember { mutableStateOf("") }
    // The firm's party groups, and the import.
    val serverGroups = remember { mutableStateOf<List<String>>(emptyList()) }
    val newGroup = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        vm.fetchCustomers(false); vm.fetchHopVendors(false)
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@LaunchedEffect
        HopSettingsSync.refresh(tok)
        runCatching { HopSettingsSync.values.value!!.getAsJsonArray("party_groups").map { it.asString } }.onSuccess { serverGroups.value = it }
        runCatching { PlanApi.team(tok).members }.onSuccess { members.value = it }
    }
    LaunchedEffect(askPartyDel.value) { runPartyUsageCleanup(ctx, partyInUse, askPartyDel, partySel) }
    LaunchedEffect(boardTick.value) { if (boardTick.value > 0) vm.fetchCustomers(false) }
    if (importing.value) HopImportDialog("parties") { had -> importing.value = false; if (had) { vm.fetchCustomers(false); vm.fetchHopVendors(false) } }
    val form = editing.value
    val open = ledgerOf.value
    when {
        form != null -> HopPartyForm(vm, form.first, form.second, serverGroups.value) {
            editing.value = null
            vm.fetchCustomers(false); vm.fetchHopVendors(false)
        }
        open != null -> HopPartyLedger(vm, open) { ledgerOf.value = null }
        else -> Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { editing.value = "customer" to null }) { Text("Add party") }
                TextButton(onClick = { partySel.value = if (partySel.value == null) emptySet() else null }) { Text(if (partySel.value == null) "Select" else "Done selecting") }
                TextButton(onClick = { importing.value = true }) { Text("Import") }
            }
            partySel.value?.let { sel ->
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${sel.size} selected")
                    TextButton(enabled = sel.isNotEmpty(), onClick = { askPartyDel.value = true }) { Text("Delete") }
                    TextButton(enabled = sel.any { it > 0 }, onClick = { assignFor.value = sel.filter { it > 0 }.toSet() }) { Text("Assign") }
                }
                if (askPartyDel.value) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(partyInUse.value?.let { (n, bills) -> if (n > 0) "$n in use ($bills bills) will be kept" else "None in use" } ?: "Checking…", Modifier.weight(1f))
                    Button(onClick = { scope.launch {
                        deleteSelectedParties(ctx, sel.filter { it > 0 }, sel.filter { it < 0 }.map { -it }, vm, partyDelMsg, partySel)
                        askPartyDel.value = false
                    } }) { Text("Delete ${sel.size}") }
                    TextButton(onClick = { askPartyDel.value = false }) { Text("Keep") }
                }
            }
            if (assignFor.value.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Give ${assignFor.value.size} to")
                members.value.forEach { m ->
                    val who = m.fullName ?: m.username
                    TextButton(onClick = { scope.launch {
                        hopAssignCustomers(ctx, assignFor.value, m.id, who, partySel.value, { partySel.value = it }, boardTick, assignMsg)
                        assignFor.value = emptySet()
                    } }) { Text(who) }
                }
            }
            listOf(partyDelMsg.value, assignMsg.value, groupMsg.value).filter { it.isNotBlank() }.forEach { Text(it, Modifier.padding(horizontal = 12.dp)) }
            Text("Groups: " + serverGroups.value.joinToString(", ").ifBlank { "none" }, Modifier.padding(horizontal = 12.dp))
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Field("New group", newGroup) }
                TextButton(onClick = {
                    newGroup.value.trim().takeIf { it.isNotEmpty() && it !in serverGroups.value }?.let { serverGroups.value = serverGroups.value + it }
                    newGroup.value = ""
                    scope.launch { groupMsg.value = runCatching { saveHopPartyGroupsFromState(ctx, serverGroups) }.exceptionOrNull()?.let { it.message ?: "Could not save the groups" }.orEmpty() }
                }) { Text("Add group") }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(customers.map { "customer" to it } + vendors.map { "vendor" to it }) { (kind, c) ->
                    val sel = partySel.value
                    Box(Modifier.clickable(onClick = HopPartiesRowClick(null, c, kind == "vendor", { ledgerOf.value = it }, {}))) {
                        HopPartyRow(if (sel != null && kind == "vendor") c.copy(id = c.id?.let { -it }) else c,
                            (c.currentBalance ?: 0.0).let { if (kind == "vendor") -it else it }, Color(0xFF2563EB), if (kind == "vendor") "Supplier" else "Customer",
                            { "₹" + INR.format(kotlin.math.abs(it)) }, sel, sel != null && (if (kind == "vendor") c.id?.let { -it } else c.id) in sel,
                            { partySel.value = it }, customers.filter { it.id != null }.associate { it.id!! to it.assignedTo.orEmpty() }, true, kind == "vendor",
                            onEdit = { editing.value = kind to it }, onAssign = HopPartiesAssignSingle(c, assignFor), context = ctx)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** A party's GST type: the value saved, its label. */
private val GST_TYPES = listOf("Registered Business - Regular" to "Regular", "Unregistered/Consumer" to "Unregistered")

@Composable
private fun HopPartyForm(vm: AuthViewModel, kind0: String, party: Customer?, groups: List<String>, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(party?.company.orEmpty()) }
    val mobile = remember { mutableStateOf(party?.mobile.orEmpty()) }
    val gstin = remember { mutableStateOf(party?.gstNo.orEmpty()) }
    val city = remember { mutableStateOf(party?.city.orEmpty()) }
    // The party's other details, as saved (a new party: blank, active, no credit limit).
    val contact = held(party?.contactPerson.orEmpty())
    val email = held(party?.email.orEmpty())
    val address = held(party?.address.orEmpty())
    val partyState = held(party?.state.orEmpty())
    val pan = held(party?.pan.orEmpty())
    val payTerms = held(party?.paymentTerms.orEmpty())
    val billingName = held(party?.billingName.orEmpty())
    val shipAddress = held(party?.shippingAddress.orEmpty())
    val shipOthers = held(HopShipAddresses.of(party).filterNot { it.equals(party?.shippingAddress?.trim(), true) }.joinToString("\n"))
    val gstType = held(party?.gstType.orEmpty())
    val opening = held(party?.openingBalance?.let { hopNum(it) }.orEmpty())
    val openingDate = held(party?.openingBalanceDate.orEmpty())
    val openingReason = held(party?.openingBalanceReason.orEmpty())
    val creditLimit = held(party?.creditLimit?.let { hopNum(it) }.orEmpty())
    val noLimit = remember { mutableStateOf((party?.creditNoLimit ?: 1) == 1) }
    val status = held(party?.status ?: "active")
    val group = held(party?.customerType.orEmpty())
    val industry = held(party?.industry.orEmpty())
    val hotelBrand = held(party?.hotelBrand.orEmpty())
    val architect = held(party?.architect.orEmpty())
    val consultant = held(party?.consultant.orEmpty())
    val potential = held(party?.potentialRating.orEmpty())
    val assignedTo = held(party?.assignedTo.orEmpty())
    val remarks = held(party?.remarks.orEmpty())
    val products = held(party?.products.orEmpty())
    val rating = held(party?.rating.orEmpty())
    val supplier = remember { mutableStateOf(kind0 == "vendor") }
    val mergeInto = remember { mutableStateOf("") }
    val force = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val kind = if (supplier.value) "vendor" else "customer"
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (party == null) "New party" else "Edit party")
        Field("Party name", name)
        Field("Mobile", mobile)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field("GSTIN", gstin) }
            TextButton(onClick = {
                vm.hop.lookupHopGstin(gstin.value.trim()) { data, e ->
                    err.value = e
                    (data?.company ?: data?.legalName ?: data?.tradeName)?.let { name.value = it }
                }
            }) { Text("Look up") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("City", city) }
            Box(Modifier.weight(1f)) { Field("State", partyState) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Contact person", contact) }
            Box(Modifier.weight(1f)) { Field("Email", email) }
        }
        Field("Address", address)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("PAN", pan) }
            Box(Modifier.weight(1f)) { Field("Payment terms", payTerms) }
            Box(Modifier.weight(1f)) { Field("Billing name", billingName) }
        }
        Field("Shipping address", shipAddress)
        OutlinedTextField(shipOthers.value, { shipOthers.value = it }, label = { Text("Other shipping addresses (one a line)") }, modifier = Modifier.fillMaxWidth())
        OneOf("GST type", GST_TYPES, gstType)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Opening balance", opening) }
            Box(Modifier.weight(1f)) { Field("Opening balance date", openingDate) }
        }
        Field("Opening balance reason", openingReason)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(noLimit.value, { noLimit.value = it }); Text("No credit limit")
            if (!noLimit.value) Box(Modifier.weight(1f)) { Field("Credit limit", creditLimit) }
        }
        OneOf("Status", listOf("active" to "Active", "inactive" to "Inactive"), status)
        if (groups.isNotEmpty()) OneOf("Group", listOf("" to "None") + groups.map { it to it }, group)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Industry", industry) }
            Box(Modifier.weight(1f)) { Field("Hotel brand", hotelBrand) }
            Box(Modifier.weight(1f)) { Field("Products", products) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Architect", architect) }
            Box(Modifier.weight(1f)) { Field("Consultant", consultant) }
            Box(Modifier.weight(1f)) { Field("Assigned to", assignedTo) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Potential rating", potential) }
            Box(Modifier.weight(1f)) { Field("Rating", rating) }
        }
        Field("Remarks", remarks)
        if (party == null) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(supplier.value, { supplier.value = it }); Text("Supplier")
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !saving.value, onClick = {
                saving.value = true
                fun t(v: MutableState<String>) = v.value.trim().ifBlank { null }
                // The additional fields, which the form doesn't show, go back as the party holds them.
                val body = HopPartySaveRequest(company = name.value.trim(), mobile = t(mobile), gstNo = t(gstin), city = t(city),
                    contactPerson = t(contact), email = t(email), address = t(address), state = t(partyState), pan = t(pan),
                    paymentTerms = t(payTerms), billingName = t(billingName), shippingAddress = t(shipAddress),
                    shippingAddresses = shipOthers.value.lines().map { it.trim() }.filter { it.isNotEmpty() }, gstType = t(gstType),
                    openingBalance = t(opening), openingBalanceDate = t(openingDate), openingBalanceReason = t(openingReason),
                    creditLimit = t(creditLimit).takeIf { !noLimit.value }, creditNoLimit = if (noLimit.value) 1 else 0,
                    status = status.value, customerType = group.value, industry = t(industry), hotelBrand = t(hotelBrand),
                    architect = t(architect), consultant = t(consultant), potentialRating = t(potential),
                    assignedTo = t(assignedTo), remarks = t(remarks), products = t(products), rating = t(rating),
                    additionalFields = party?.additionalFields ?: "[]")
                val done = HopPartySaveLambda({}, {}, onDone, saving, err, busy)
                vm.saveHopParty(kind, party?.id, body, force.value) { r ->
                    if (r is HopPartySaveResult.NeedsConfirmation) force.value = true
                    done(r)
                }
            }) { Text(if (force.value) "Save anyway" else "Save") }
            TextButton(onClick = onDone) { Text("Close") }
        }
        if (party?.id != null) {
            TextButton(onClick = { vm.deleteHopParty(kind, party.id) { ok, e -> if (ok) onDone() else err.value = e } }) { Text("Delete party") }
            Field("Merge with party", mergeInto)
            TextButton(onClick = {
                val other = (vm.customers.value.map { "customer" to it } + vm.hopVendors.value.map { "vendor" to it })
                    .firstOrNull { it.second.company.equals(mergeInto.value.trim(), true) && it.second.id != party.id }
                if (other == null) err.value = "No party named ${mergeInto.value}"
                else scope.launch {
                    val p = com.google.gson.JsonObject().apply { addProperty("party_type", other.first); addProperty("id", other.second.id) }
                    mergeHopParties(ctx, kind, party, p, onDone, err, busy)
                }
            }) { Text("Merge") }
        }
    }
}

@Composable
private fun HopPartyLedger(vm: AuthViewModel, party: Customer, onBack: () -> Unit) {
    val rows by vm.partyLedger.collectAsState()
    LaunchedEffect(party.id) { vm.hop.fetchPartyLedger(party.id.toString()) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(party.company.orEmpty() + " · ledger")
        Text("Balance ₹" + INR.format(party.currentBalance ?: 0.0))
        LazyColumn {
            items(rows) { t ->
                Text(listOfNotNull(t.txnNumber, t.txnDate?.take(10), "₹" + INR.format(t.totalAmount ?: 0.0)).joinToString(" · "),
                    modifier = Modifier.padding(vertical = 4.dp))
            }
        }
    }
}

/** A sale or purchase document list of [kind], with its create form. */
@Composable
internal fun HopLedgerPane(vm: AuthViewModel, kind: HopLedgerKind) {
    val rows by vm.hopLedgerRows.collectAsState()
    val loading by vm.hop.isHopLedgerLoading.collectAsState()
    val error by vm.hop.hopLedgerError.collectAsState()
    val creating = remember(kind) { mutableStateOf(false) }
    val editing = remember(kind) { mutableStateOf<Long?>(null) }
    val preview by vm.docPreview.collectAsState()
    LaunchedEffect(kind) { vm.clearDocPreview(); vm.fetchHopLedger(kind, false) }
    if (creating.value || editing.value != null) {
        HopDocumentForm(vm, kind, editing.value) { creating.value = false; editing.value = null; vm.clearDocPreview(); vm.fetchHopLedger(kind, false) }
    } else if (preview != null) {
        HopDocSheet(vm, onEdit = { editing.value = it }) { vm.clearDocPreview(); vm.fetchHopLedger(kind, false) }
    } else Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        kind.createTxnType?.let { HopOfflineBillsBar(it) }
        HopInvoicesTab(rows, loading, error, onOpenPreview = { vm.hop.openDocPreview(it.previewPartyTxnId(), it.sourceTxnId) },
            title = kind.title, emptyHint = kind.emptyHint,
            onCreateNew = if (kind.canManualCreate) ({ creating.value = true }) else null, createLabel = kind.createLabel,
            dueLabel = if (kind.vendorParty || kind == HopLedgerKind.PURCHASE_FA) "to pay" else "to collect")
    }
}

/** A new document of [kind], or the saved one [editId] to change; a new one can be held and resumed later. */
@Composable
private fun HopDocumentForm(vm: AuthViewModel, kind: HopLedgerKind, editId: Long?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val txnType = kind.createTxnType ?: return
    val parties by (if (kind.vendorParty) vm.hopVendors else vm.customers).collectAsState()
    val party = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Customer?>(null) }
    val number = remember { mutableStateOf("") }
    val numberManual = remember { mutableStateOf(false) }
    val item = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("1") }
    val rate = remember { mutableStateOf("") }
    val tax = remember { mutableStateOf("18") }
    val amount = remember { mutableStateOf("") }
    val lines = remember { mutableStateOf<List<HopDocLineDraft>>(emptyList()) }
    val queued = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val today = remember { LocalDate.now().toString() }
    val saved = remember { mutableStateOf<HopPartyDocumentEditData?>(null) }
    // The states the full save (hopDocumentSave) takes; an edit loads each from the saved document.
    val txnDate = held(today)
    val termsTouched = remember { mutableStateOf(false) }
    val termsDays = remember { mutableStateOf<Int?>(null) }
    val placeOfSupply = held()
    val posTouched = remember { mutableStateOf(false) }
    val shipTo = held()
    val shipPartyId = remember { mutableStateOf<Long?>(null) }
    val salespeople = remember { mutableStateOf(listOf(SalespersonRow())) }
    val spPeople = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val spPreview = remember { mutableStateOf<JsonObject?>(null) }
    val loyaltyInfo = remember { mutableStateOf<JsonObject?>(null) }
    val redeemPoints = held()
    val refTxnId = remember { mutableStateOf<Long?>(null) }
    val refBills = remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    val refRows = remember { mutableStateOf<List<LineFormRow>>(emptyList()) }
    val filledFrom = remember { mutableStateOf<Long?>(null) }
    val nextLineId = remember { mutableIntStateOf(1) }
    val pfxList = remember { mutableStateOf<List<String>>(emptyList()) }
    val catalog = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val pickedRows = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val addBusy = remember { mutableStateOf(false) }
    val cashMode = remember { mutableStateOf(false) }
    val billToName = held()
    val pendingWarnings = remember { mutableStateOf<List<String>>(emptyList()) }
    val pendingSaveReq = remember { mutableStateOf<HopCreateDocumentRequest?>(null) }
    val lastSaveReq = remember { mutableStateOf<HopCreateDocumentRequest?>(null) }
    val saving = remember { mutableStateOf(false) }
    val saveNew = remember { mutableStateOf(false) }
    val clientRef = remember { UUID.randomUUID().toString() }
    val linkPick = remember { mutableStateMapOf<Long, String>() }
    val openBills = remember { mutableStateOf<List<HopOpenBill>>(emptyList()) }
    val allocAmounts = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val paymentAccountId = remember { mutableStateOf<Long?>(null) }
    val expenseCatId = remember { mutableStateOf<Long?>(null) }
    val godownId = remember { mutableStateOf<Long?>(null) }
    val linkedFromTxnId = remember { mutableStateOf<Long?>(null) }
    val reverseCharge = remember { mutableStateOf(false) }
    val charges = remember { mutableStateOf<List<ChargeFormRow>>(emptyList()) }
    val extraVals = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val notes = held()
    val docTerms = held()
    val deliveryTerms = held()
    val discountPct = held()
    val discountAmount = held()
    val receivedNow = held()
    val payDiscount = held()
    val paymentMode = held("cash")
    val paymentRef = held()
    val poNumber = held()
    val poDate = held()
    val txnTime = held()
    val ewayNo = held()
    val vehicleNo = held()
    val transporter = held()
    val partyBillNo = held()
    val partyBillDate = held()
    val tcsPct = held()
    val tdsPct = held()
    val currencyCode = held()
    val fxRate = held()
    // The quick-add of a party not yet saved (saveHopDocument).
    val quickAddOpen = remember { mutableStateOf(false) }
    val qName = held()
    val qPhone = held()
    val qGstin = held()
    val qCity = held()
    val qAddress = held()
    val qState = held()
    val qEmail = held()
    val qContact = held()
    val qGstType = held()
    val qForce = remember { mutableStateOf(false) }
    val qErr = remember { mutableStateOf<String?>(null) }
    val qBusy = remember { mutableStateOf(false) }
    val formScroll = rememberScrollState()
    // Scanning: the scan index, the lines scanned (LineFormRow, as the scan handlers keep them), codes new to the shop.
    val scanIndex = remember { mutableStateOf<HopBarcodeScan.ScanIndex?>(null) }
    val scanRows = remember { mutableStateOf<List<LineFormRow>>(emptyList()) }
    val scanLineId = remember { mutableIntStateOf(1) }
    val scanMsg = remember { mutableStateOf<String?>(null) }
    val newCodes = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val scanErr = remember { mutableStateOf<String?>(null) }
    val addNewFor = remember { mutableStateOf<String?>(null) }
    val resumeMany = remember { mutableStateOf(false) }
    val code = held()
    val nName = held()
    val nRate = held()
    val nGst = held()
    val nHsn = held()
    val nErr = held()
    val nBusy = remember { mutableStateOf(false) }
    val shipping = held()
    val shippingTax = held()
    val commErr = remember { mutableStateOf<String?>(null) }
    val discBeforeTax = remember { mutableStateOf(false) }
    val roundOff = held()
    val lineDesc = held()
    val lineNotes = held()
    // What the choices offer: the firm's bank and cash accounts, its expense categories and its currencies.
    val accounts by vm.hopBankAccounts.collectAsState()
    val expCats = remember { mutableStateOf<List<HopExpenseCategory>>(emptyList()) }
    val catKind = if (txnType == 7) "expense" else "income"
    val newCat = held()
    val currencies = remember { mutableStateOf<List<String>>(emptyList()) }
    // A received bill's file read into the form (readBillIntoForm): its lines and expense category as it reads them; a purchase
    // bill's date read is the form's date (its supplier bill date), a rate read with GST in it is taken before GST.
    val readRows = remember { mutableStateOf<List<LineFormRow>>(emptyList()) }
    val readCat = remember { mutableStateOf(0L) }
    val billFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            readBillIntoForm(ctx, uri, vm, txnType, readRows, nextLineId, readCat, amount, partyBillNo, number, numberManual, txnDate,
                ewayNo, vehicleNo, transporter, paymentRef, err)
            lines.value = lines.value + readRows.value.filter { it.itemName.isNotBlank() }.map { r ->
                val gst = r.gstPct.toDoubleOrNull() ?: 0.0
                HopDocLineDraft(itemName = r.itemName, qty = r.qty.toDoubleOrNull() ?: 0.0,
                    rate = (r.rate.toDoubleOrNull() ?: 0.0) / (if (r.withTax) 1 + gst / 100 else 1.0),
                    taxPct = gst, hsn = r.hsn.ifBlank { null }, productId = productIdOf(vm, r.itemName))
            }
            readRows.value = emptyList()
            if (readCat.value != 0L) expenseCatId.value = readCat.value
        }
    }
    // A payment's open bills, with what an edited payment had set against each added back to its due.
    fun withSaved(got: List<HopOpenBill>): List<HopOpenBill> {
        val mine = saved.value?.allocations.orEmpty().associate { it.txnId to it.amount }
        return got.map { b -> b.copy(due = (b.due ?: 0.0) + (mine[b.billId()] ?: 0.0)) } +
            mine.filterKeys { k -> got.none { it.billId() == k } }.map { (k, a) -> HopOpenBill(id = k, due = a) }
    }
    LaunchedEffect(kind) {
        runCatching { loadScanIndex(txnType == 7 || txnType == 29, ctx, scanIndex) }
        directScanStartMany(txnType, editId != null, ctx, scanIndex, scope, kind, scanRows, scanLineId, scanMsg, newCodes, scanErr, addNewFor, resumeMany)
    }
    // Once the new codes met mid-scan are saved as items, the scan goes on.
    LaunchedEffect(newCodes.value) { resumeManyStartMany(ctx, resumeMany, newCodes, scanIndex, scope, kind, scanRows, scanLineId, scanMsg, scanErr, addNewFor) }
    fun scannedDrafts() = scanRows.value.filter { it.itemName.isNotBlank() }.map { r ->
        HopDocLineDraft(itemName = r.itemName, qty = r.qty.toDoubleOrNull() ?: 0.0, rate = r.rate.toDoubleOrNull() ?: 0.0,
            taxPct = r.gstPct.toDoubleOrNull() ?: 0.0, hsn = r.hsn.ifBlank { null }, productId = productIdOf(vm, r.itemName))
    }
    // A supplier the AI read off a purchase bill that is not saved yet (HopNewSupplierDialog).
    val aiVendor = remember { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(kind) {
        if (kind.vendorParty) vm.fetchHopVendors(false) else vm.fetchCustomers(false)
        vm.fetchHopProducts(false)
        vm.fetchHopBankAccounts(false)
        if (txnType == 7 || txnType == 29) expCats.value = runCatching { vm.loadHopExpenseCategories(catKind) }.getOrDefault(emptyList())
        NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let { tok ->
            fetchPrefixes(tok, txnType, txnDate, pfxList)
            currencies.value = runCatching { HopJsonApi.get(tok, "/api/v1/hop/currencies").asJsonObject.getAsJsonArray("currencies").map { it.asJsonObject["code"].asString } }
                .getOrDefault(emptyList())
        }
        if (editId == null) vm.hop.fetchHopNextDocNumber(txnType, today)?.let { number.value = it }
        else vm.hop.fetchHopPartyDocument(editId)?.let { d ->
            saved.value = d
            number.value = d.txnNumber.orEmpty()
            txnDate.value = d.txnDate ?: today
            // The saved bill's terms: its due date less its date.
            d.dueDate?.let { runCatching { LocalDate.parse(it.take(10)).toEpochDay() - LocalDate.parse(txnDate.value.take(10)).toEpochDay() }.getOrNull() }
                ?.let { termsDays.value = it.toInt(); termsTouched.value = true }
            selected.value = parties.firstOrNull { it.id == d.partyId }
            party.value = selected.value?.company ?: d.billToName.orEmpty()
            lines.value = d.lines.orEmpty()
            placeOfSupply.value = d.placeOfSupply.orEmpty(); posTouched.value = placeOfSupply.value.isNotBlank()
            shipTo.value = d.shipToAddress.orEmpty(); shipPartyId.value = selected.value?.id
            d.salespeople?.firstOrNull()?.let { salespeople.value = listOf(SalespersonRow(it.name, hopNum(it.commissionPct), it.kind.orEmpty())) }
            fun n(v: Double?) = v?.takeIf { it != 0.0 }?.let { hopNum(it) }.orEmpty()
            txnTime.value = d.txnTime.orEmpty()
            notes.value = d.notes.orEmpty(); docTerms.value = d.docTerms.orEmpty(); deliveryTerms.value = d.deliveryTerms.orEmpty()
            shipping.value = n(d.shippingAmount); shippingTax.value = n(d.shippingTaxPct); roundOff.value = n(d.roundOff)
            discountPct.value = n(d.discountPct); discountAmount.value = n(d.discountAmount); discBeforeTax.value = d.discountBeforeTax == true
            receivedNow.value = n(d.receivedAmount); amount.value = n(d.amount); payDiscount.value = n(d.paymentDiscount)
            d.paymentMode?.let { paymentMode.value = it }; paymentAccountId.value = d.paymentAccountId; paymentRef.value = d.paymentRef.orEmpty()
            expenseCatId.value = d.expenseCategoryId
            openBills.value = withSaved(emptyList()); allocAmounts.value = d.allocations.orEmpty().associate { it.txnId to hopNum(it.amount) }
            reverseCharge.value = d.reverseCharge == true
            charges.value = d.charges.orEmpty().map { ChargeFormRow(it.name, hopNum(it.amount), n(it.taxPct)) }
            extraVals.value = d.extraFields.orEmpty()
            poNumber.value = d.poNumber.orEmpty(); poDate.value = d.poDate.orEmpty()
            ewayNo.value = d.ewayBillNo.orEmpty(); vehicleNo.value = d.vehicleNo.orEmpty(); transporter.value = d.transporterName.orEmpty()
            partyBillNo.value = d.partyBillNo.orEmpty(); partyBillDate.value = d.partyBillDate.orEmpty(); refTxnId.value = d.refTxnId
            tcsPct.value = n(d.tcsPct); tdsPct.value = n(d.tdsPct); godownId.value = d.godownId; redeemPoints.value = n(d.redeemPoints)
            currencyCode.value = d.currencyCode.orEmpty(); fxRate.value = n(d.exchangeRate)
        }
    }
    // The picked party: its terms, ship-to, place of supply, salespeople, loyalty and bills to refer to.
    LaunchedEffect(selected.value) {
        selected.value?.company?.let { party.value = it }
        initTermsDays(termsTouched, selected, termsDays)
        if (saved.value == null || selected.value?.id != shipPartyId.value) syncShipTo(shipPartyId, selected, shipTo)
        if (txnType == 1) {
            loadSalespeople(ctx, editId != null, selected.value?.id, spPeople, salespeople)
            loadLoyaltyInfo(ctx, selected.value?.id, loyaltyInfo, editId)
        }
        if (txnType == 21 || txnType == 16) loadRefBills(selected.value?.id, ctx, txnType, refBills)
        if (txnType == 3 || txnType == 4) selected.value?.id?.let { pid ->
            openBills.value = withSaved(runCatching { vm.loadHopOpenBills(txnType, if (kind.vendorParty) "vendor" else "customer", pid) }.getOrDefault(emptyList()))
        }
    }
    LaunchedEffect(selected.value, shipTo.value) {
        if (!posTouched.value) placeOfSupply.value = HopGstState.fromAddress(emptyList(), shipTo.value, selected.value?.address, selected.value?.state)
    }
    LaunchedEffect(refTxnId.value) {
        prefillLinesFromRef(editId != null, refTxnId, filledFrom, refRows, vm, nextLineId)
        if (filledFrom.value == refTxnId.value && refTxnId.value != null) lines.value = refRows.value.filter { it.itemName.isNotBlank() }.map { r ->
            HopDocLineDraft(itemName = r.itemName, qty = r.qty.toDoubleOrNull() ?: 0.0, rate = r.rate.toDoubleOrNull() ?: 0.0,
                taxPct = r.gstPct.toDoubleOrNull() ?: 0.0, hsn = r.hsn.ifBlank { null }, productId = productIdOf(vm, r.itemName))
        }
    }
    fun typedLine(): HopDocLineDraft? = item.value.trim().takeIf { it.isNotBlank() }?.let { name ->
        HopDocLineDraft(itemName = name, qty = qty.value.toDoubleOrNull() ?: 0.0, rate = rate.value.toDoubleOrNull() ?: 0.0,
            taxPct = tax.value.toDoubleOrNull() ?: 0.0, productId = productIdOf(vm, name), description = lineDesc.value.trim().ifBlank { null },
            custom = lineNotes.value.trim().ifBlank { null }?.let { mapOf("notes" to it) })
    }
    // What the AI scan or the voice bar made of the bill: its party and lines, for the user to check and save.
    fun fillFrom(d: JsonObject) {
        d.getAsJsonArray("lines")?.map { it.asJsonObject }?.takeIf { it.isNotEmpty() }?.let { ls ->
            lines.value = ls.map { o ->
                val n = o["item_name"].asString
                HopDocLineDraft(itemName = n, qty = o["qty"]?.takeIf { !it.isJsonNull }?.asDouble ?: 1.0, rate = o["rate"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0,
                    taxPct = o["tax_pct"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0, productId = productIdOf(vm, n))
            }
        }
        val pid = d["party_id"]?.takeIf { !it.isJsonNull }?.asLong
        val name = d["party_name"]?.takeIf { !it.isJsonNull }?.asString
        val known = parties.firstOrNull { it.id == pid || (name != null && it.company.equals(name, true)) }
        if (known != null) selected.value = known
        else if (name != null && kind.vendorParty) aiVendor.value = d["vendor"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().apply { addProperty("company", name) }
        else if (name != null) party.value = name
    }
    aiVendor.value?.let { nv ->
        HopNewSupplierDialog(nv, onSaved = { j ->
            selected.value = Gson().fromJson(j, Customer::class.java)
            vm.fetchHopVendors(false); aiVendor.value = null
        }, onSkip = { aiVendor.value = null })
    }
    val spNamed = salespeople.value.filter { it.name.isNotBlank() }
    val billAmount = (lines.value + scannedDrafts() + listOfNotNull(typedLine())).sumOf { it.qty * it.rate }
    LaunchedEffect(spNamed, billAmount) {
        loadCommissionPreview(spNamed, ctx, spPreview, mapOf("amount" to billAmount,
            "salespeople" to spNamed.map { mapOf("name" to it.name, "pct" to (it.pct.toDoubleOrNull() ?: 0.0)) }))
    }
    Column(Modifier.fillMaxSize().verticalScroll(formScroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (editId == null) kind.createLabel else "Edit " + kind.title.removeSuffix("s").lowercase())
        if (editId == null) HopHeldBillsBar(txnType) { id ->
            HopHeldBills.take(ctx, id)?.let { b ->
                party.value = b.partyName.orEmpty()
                selected.value = parties.firstOrNull { it.id == b.partyId }
                lines.value = b.lines.map { l -> HopDocLineDraft(itemName = l.itemName, qty = l.qty.toDoubleOrNull() ?: 0.0,
                    rate = l.rate.toDoubleOrNull() ?: 0.0, taxPct = l.gstPct.toDoubleOrNull() ?: 0.0,
                    productId = productIdOf(vm, l.itemName)) }
            }
        }
        if (editId == null) {
            HopAiScanBar(if (kind.vendorParty) "purchase" else "sale") { fillFrom(it) }
            HopVoiceBillBar(if (kind.vendorParty) "purchase" else "sale", onDraft = { fillFrom(it) },
                onPickItem = { said, o -> lines.value = lines.value.map { l ->
                    if (l.itemName != said) l else l.copy(itemName = o["name"].asString, productId = o["id"]?.asLong,
                        rate = o["selling_price"]?.takeIf { !it.isJsonNull }?.asDouble ?: l.rate)
                } },
                onPickParty = { id -> parties.firstOrNull { it.id == id }?.let { selected.value = it } })
            if (txnType in listOf(2, 3, 4, 7)) TextButton(onClick = { billFile.launch("*/*") }) { Text("Read bill file") }
        }
        OutlinedTextField(number.value, { number.value = it; numberManual.value = true }, label = { Text(kind.numberLabel) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Date", txnDate) }
            Box(Modifier.weight(1f)) { Field("Time", txnTime) }
        }
        if (pfxList.value.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            pfxList.value.forEach { p -> TextButton(onClick = { number.value = p + number.value.dropWhile { !it.isDigit() }; numberManual.value = true }) { Text(p) } }
        }
        Field("Party", party)
        val q = party.value.trim()
        if (q.isNotEmpty() && selected.value?.company != q) {
            parties.filter { it.company.orEmpty().contains(q, true) }.take(5).forEach { c ->
                Text(c.company.orEmpty(), Modifier.clickable { selected.value = c; party.value = c.company.orEmpty() }.padding(6.dp))
            }
            if (parties.none { it.company.equals(q, true) }) TextButton(onClick = { qName.value = q; quickAddOpen.value = true }) { Text("Add \"$q\" as a new party") }
        }
        if (quickAddOpen.value) {
            Field("New party name", qName); Field("Mobile", qPhone); Field("GSTIN", qGstin); Field("City", qCity); Field("Address", qAddress)
            Field("State", qState); Field("Email", qEmail); Field("Contact person", qContact)
            OneOf("GST type", GST_TYPES, qGstType)
            qErr.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !qBusy.value, onClick = {
                    qBusy.value = true
                    scope.launch { saveHopDocument(ctx, kind.vendorParty, qName, qPhone, qGstin, qCity, qAddress, qState, qEmail, qContact, qGstType, qForce,
                        vm, formScroll, scope, selected, quickAddOpen, qErr, qBusy) }
                }) { Text(if (qForce.value) "Save party anyway" else "Save party") }
                TextButton(onClick = { quickAddOpen.value = false }) { Text("Cancel") }
            }
        }
        if (txnType == 1 || txnType == 2) OutlinedTextField(termsDays.value?.toString().orEmpty(), { termsDays.value = it.toIntOrNull(); termsTouched.value = true },
            label = { Text("Terms (days)") }, singleLine = true)
        if (txnType in listOf(1, 27, 65, 30, 83)) {
            Field("Ship to", shipTo)
            HopShipAddresses.of(selected.value).filter { it != shipTo.value }.forEach { a ->
                Text(a, Modifier.clickable { shipTo.value = a }.padding(6.dp))
            }
        }
        if (txnType in listOf(1, 2, 16, 21)) OutlinedTextField(placeOfSupply.value, { placeOfSupply.value = it; posTouched.value = true },
            label = { Text("Place of supply (state code)") }, singleLine = true)
        if (refBills.value.isNotEmpty()) {
            Text("Against bill")
            refBills.value.forEach { (id, label) ->
                Text((if (refTxnId.value == id) "✓ " else "") + label, Modifier.clickable { refTxnId.value = id }.padding(6.dp))
            }
        }
        (lines.value + scannedDrafts()).forEach { l -> Text("${l.itemName} · ${hopNum(l.qty)} × ${hopNum(l.rate)} · GST ${hopNum(l.taxPct)}%") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field("Barcode", code) }
            TextButton(onClick = { scope.launch { scanOne(ctx, code.value.trim(), scanIndex, newCodes, kind, scanRows, scanLineId); code.value = "" } }) { Text("Add by code") }
            TextButton(onClick = {
                scope.launch { NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let {
                    tokenScanIndexStartMany(it, scanIndex, ctx, scope, kind, scanRows, scanLineId, scanMsg, newCodes, scanErr, addNewFor, resumeMany) } }
            }) { Text("Scan items") }
        }
        scanMsg.value?.let { Text(it) }
        scanErr.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        newCodes.value.firstOrNull()?.let { (c, n) ->
            Text("New code $c: save it as an item")
            Field("New item name", nName); Field("New item rate", nRate); Field("New item GST %", nGst); Field("New item HSN", nHsn)
            if (nErr.value.isNotBlank()) Text(nErr.value, color = Color(0xFFB91C1C))
            Button(enabled = !nBusy.value, onClick = {
                nBusy.value = true; nErr.value = ""
                scope.launch { saveNewProduct(c, nName, nRate, kind, nGst, nHsn, ctx, n, scanRows, scanLineId, newCodes, nErr, nBusy); vm.fetchHopProducts(false) }
            }) { Text("Save item") }
        }
        Field("Item", item)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Qty", qty) }
            Box(Modifier.weight(1f)) { Field("Rate", rate) }
            Box(Modifier.weight(1f)) { Field("GST %", tax) }
        }
        if (txnType == 27) { Field("Description", lineDesc); Field("Line notes", lineNotes) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { typedLine()?.let { lines.value = lines.value + it; item.value = ""; rate.value = ""; lineDesc.value = ""; lineNotes.value = "" } }) { Text("Add line") }
            val iq = item.value.trim()
            if (iq.isNotEmpty() && productIdOf(vm, iq) == null && catalog.value.none { it["name"]?.asString.equals(iq, true) }) TextButton(enabled = !addBusy.value, onClick = {
                addBusy.value = true
                scope.launch {
                    addLineToCatalog(iq, LineFormRow(id = 0, itemName = iq, qty = qty.value, rate = rate.value, gstPct = tax.value), kind, ctx, 0, catalog, pickedRows, addBusy)
                    vm.fetchHopProducts(false)
                }
            }) { Text("Add to items") }
        }
        val moneyKind = txnType in listOf(3, 4, 7, 29)
        if (moneyKind) Field("Amount", amount)
        if (txnType == 1 || txnType == 2) Field(if (txnType == 1) "Received now" else "Paid now", receivedNow)
        if (moneyKind || ((txnType == 1 || txnType == 2) && receivedNow.value.isNotBlank())) {
            OneOf("Mode", PAY_MODES, paymentMode)
            if (paymentMode.value != "cheque") accounts?.accounts.orEmpty().forEach { a ->
                Text((if (paymentAccountId.value == a.id) "✓ " else "") + "Account: " + a.name.orEmpty(), Modifier.clickable { paymentAccountId.value = a.id }.padding(6.dp))
            }
            if (paymentMode.value != "cash") Field("Reference", paymentRef)
        }
        if (txnType == 3 || txnType == 4) {
            openBills.value.forEach { b -> b.billId()?.let { id ->
                OutlinedTextField(allocAmounts.value[id].orEmpty(), { allocAmounts.value = allocAmounts.value + (id to it) },
                    label = { Text("Settle ${b.txnNumber ?: id} (due ${hopNum(b.due ?: 0.0)})") }, singleLine = true)
            } }
            Field("Settlement discount", payDiscount)
        }
        if (txnType == 7 || txnType == 29) expCats.value.forEach { c ->
            Text((if (expenseCatId.value == c.id) "✓ " else "") + "Category: " + c.name.orEmpty(), Modifier.clickable { expenseCatId.value = c.id }.padding(6.dp))
        }
        if (txnType == 7 || txnType == 29) Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field("New category", newCat) }
            TextButton(enabled = newCat.value.isNotBlank(), onClick = { scope.launch {
                runCatching { RetrofitClient.apiService.hopCreateExpenseCategory("Bearer " + NexoraAppGraph.tokenManager(ctx).peekAccessToken(),
                    mapOf("name" to newCat.value.trim(), "kind" to catKind)).body()?.data }.getOrNull()?.let { c ->
                    expCats.value = expCats.value + c; expenseCatId.value = c.id; newCat.value = "" } ?: run { err.value = "Could not add the category" }
            } }) { Text("Add category") }
        }
        if (!moneyKind) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Discount %", discountPct) }
                Box(Modifier.weight(1f)) { Field("Discount amount", discountAmount) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(discBeforeTax.value, { discBeforeTax.value = it }); Text("Discount before tax") }
            charges.value.forEachIndexed { i, r ->
                fun set(v: ChargeFormRow) { charges.value = charges.value.toMutableList().also { it[i] = v } }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(r.name, { set(r.copy(name = it)) }, label = { Text("Charge") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(r.amount, { set(r.copy(amount = it)) }, label = { Text("Charge amount") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(r.gstPct, { set(r.copy(gstPct = it)) }, label = { Text("Charge GST %") }, singleLine = true, modifier = Modifier.weight(1f))
                }
            }
            TextButton(onClick = { charges.value = charges.value + ChargeFormRow() }) { Text("Add charge") }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Shipping", shipping) }
                Box(Modifier.weight(1f)) { Field("Shipping GST %", shippingTax) }
                Box(Modifier.weight(1f)) { Field("Round off", roundOff) }
            }
            if (txnType == 1 || txnType == 2) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("TCS %", tcsPct) }
                Box(Modifier.weight(1f)) { Field("TDS %", tdsPct) }
            }
            if (txnType == 2) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(reverseCharge.value, { reverseCharge.value = it }); Text("Reverse charge") }
        }
        if (txnType in listOf(1, 65, 30, 83)) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field(stringResource(R.string.bill_po_number), poNumber) }
            Box(Modifier.weight(1f)) { Field(stringResource(R.string.bill_po_date), poDate) }
        }
        if (txnType in listOf(1, 30, 2)) {
            Field(stringResource(R.string.bill_eway_no), ewayNo)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Vehicle no.", vehicleNo) }
                Box(Modifier.weight(1f)) { Field("Transporter", transporter) }
            }
        }
        // A purchase bill's supplier bill date is its own date; a debit note's is typed.
        if (txnType == 2 || txnType == 16) Field("Supplier bill no.", partyBillNo)
        if (txnType == 16) Field("Supplier bill date", partyBillDate)
        // The owner's extra fields for this document (Settings' sale form), each under its name and kept by its slot.
        ExtraFieldInputs(HopExtraFields.bill(txnType), extraVals)
        Field(if (txnType == 27) "Intro notes" else "Notes", notes); Field("Terms", docTerms); Field("Delivery terms", deliveryTerms)
        if (currencies.value.isNotEmpty()) {
            Row { currencies.value.forEach { c -> Text((if (currencyCode.value == c) "✓ " else "") + c,
                Modifier.clickable { currencyCode.value = if (currencyCode.value == c) "" else c }.padding(6.dp)) } }
            if (currencyCode.value.isNotBlank()) Field("Exchange rate", fxRate)
        }
        if (txnType == 1 && HopSettingsSync.onStrict("bill_salespeople_on")) {
            val sp = salespeople.value.first()
            OutlinedTextField(sp.name, { salespeople.value = listOf(sp.copy(name = it)) }, label = { Text("Salesperson") }, singleLine = true)
            spPeople.value.mapNotNull { it["name"]?.asString }.filter { it != sp.name && it.contains(sp.name, true) }.take(5).forEach { n ->
                Text(n, Modifier.clickable { salespeople.value = listOf(sp.copy(name = n)) }.padding(6.dp))
            }
            OutlinedTextField(sp.pct, { salespeople.value = listOf(sp.copy(pct = it)) }, label = { Text("Commission %") }, singleLine = true)
            spPreview.value?.let { Text("Commission ₹" + hopNum(it["total"]?.asDouble ?: 0.0)) }
        }
        loyaltyInfo.value?.takeIf { it["on"]?.asBoolean == true }?.let { l ->
            Text("Loyalty points: " + hopNum(l["points"]?.asDouble ?: 0.0))
            Field("Redeem points", redeemPoints)
        }
        pendingWarnings.value.forEach { Text(it, color = Color(0xFFB45309)) }
        if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFB91C1C))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !saving.value, onClick = {
                val drafts = lines.value + scannedDrafts() + listOfNotNull(typedLine())
                val c = selected.value?.takeIf { it.company == party.value.trim() }
                // A sale with no saved party is a cash sale billed to the typed name.
                cashMode.value = c == null && txnType == 1
                billToName.value = if (c == null) party.value.trim() else ""
                saving.value = true; err.value = ""
                scope.launch {
                    hopDocumentSave(txnType == 7 || txnType == 29, c, if (kind.vendorParty) "vendor" else "customer", txnType == 3 || txnType == 4,
                        amount.value.toDoubleOrNull(), txnType, editId != null, kind, parsedShipping = shipping.value.toDoubleOrNull() ?: 0.0,
                        shippingGstPct = shippingTax.value.toDoubleOrNull() ?: 0.0, discBeforeTax = discBeforeTax.value,
                        parsedRoundOff = roundOff.value.toDoubleOrNull() ?: 0.0, showMoneyNow = txnType == 1 || txnType == 2, drafts, convertFromIds = null,
                        bizUi = true, linkPick, ctx, vm, editId, onDone, discountPct, discountAmount, receivedNow, payDiscount, openBills, allocAmounts,
                        cashMode, termsTouched, termsDays, txnDate, number, notes, docTerms, deliveryTerms, paymentMode, paymentAccountId, expenseCatId,
                        linkedFromTxnId, placeOfSupply, reverseCharge, charges, gstOff = false, salespeople, billToName, extraVals, poNumber, poDate,
                        shipTo, txnTime, ewayNo, vehicleNo, transporter, partyBillNo, partyBillDate, refTxnId, paymentRef, tcsPct, tdsPct, loyaltyInfo,
                        redeemPoints, godownId, currencyCode, fxRate, lastSaveReq, pendingWarnings, pendingSaveReq, saving, clientRef, selected,
                        numberManual, queued, onSavedNew = {}, onSaved = { onDone() }, saveNew, err)
                }
            }) { Text(if (pendingSaveReq.value != null) "Save anyway" else "Save") }
            // A quotation to a saved customer can go out as the firm's commercial quotation (intro notes, terms, shipping).
            val quoteTo = selected.value?.takeIf { it.company == party.value.trim() }
            if (txnType == 27 && quoteTo != null) TextButton(enabled = !saving.value, onClick = {
                val rows = (lines.value + scannedDrafts() + listOfNotNull(typedLine())).mapIndexed { i, d ->
                    CommLineRow(i + 1, d.itemName, d.description.orEmpty(), hopNum(d.qty), d.unit ?: "MTR", hopNum(d.rate), hopNum(d.discountPct),
                        hopNum(d.taxPct)) to d.custom?.get("notes").orEmpty()
                }
                saving.value = true; err.value = ""
                scope.launch { saveHopCommercialQuotation(rows, quoteTo, editId != null, vm, editId, { onDone() }, txnDate, number, shipping, shippingTax,
                    notes, docTerms, commErr, saving); commErr.value?.let { err.value = it } }
            }) { Text("Save as commercial quotation") }
            if (editId == null) TextButton(onClick = {
                val drafts = lines.value + scannedDrafts() + listOfNotNull(typedLine())
                HopHeldBills.hold(ctx, HeldBill(txnType = txnType, title = kind.createLabel, partyName = party.value.trim().ifBlank { null },
                    partyId = selected.value?.takeIf { it.company == party.value.trim() }?.id,
                    txnDate = today, total = drafts.sumOf { it.qty * it.rate * (1 + it.taxPct / 100) },
                    lines = drafts.map { HeldLine(it.itemName, hopNum(it.qty), hopNum(it.rate), hopNum(it.taxPct)) }))
                onDone()
            }) { Text("Hold") }
            TextButton(onClick = onDone) { Text("Close") }
        }
    }
}

/** The payment modes a payment, an expense, money received now or staff pay is made in. */
internal val PAY_MODES = listOf("cash" to "Cash", "upi" to "UPI", "bank" to "Bank transfer", "cheque" to "Cheque")

/** A form's text state, remembered where it is called. */
@Composable
private fun held(v: String = "") = remember { mutableStateOf(v) }

/** The owner's extra fields, each under its name, typed into [vals] by its slot; a date field hints its format. */
@Composable
private fun ExtraFieldInputs(fields: List<HopExtraFields.Field>, vals: MutableState<Map<String, String>>) = fields.forEach { f ->
    OutlinedTextField(vals.value[f.slot].orEmpty(), { vals.value = vals.value + (f.slot to it) }, label = { Text(f.name) },
        placeholder = if (f.kind == "date") { { Text("YYYY-MM-DD") } } else null, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** A line's item is the Item Master's item of that name (case aside), when there is one. */
private fun productIdOf(vm: AuthViewModel, name: String) = vm.hopProducts.value.firstOrNull { it.name.equals(name, true) }?.id

/**
 * Item master: products with price, GST and stock; add an item with its opening stock, edit it (service period, photo),
 * delete it; select items to delete or bulk-update; find an item by its photo; the stock value; import from a file.
 */
@Composable
internal fun HopProductsPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val products by vm.hopProducts.collectAsState()
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val gst = remember { mutableStateOf("5") }
    val stock = remember { mutableStateOf("") }
    val servicePeriod = remember { mutableStateOf("") }
    val itemCode = remember { mutableStateOf("") }; val hsn = remember { mutableStateOf("") }
    val buyPrice = remember { mutableStateOf("") }; val mrp = remember { mutableStateOf("") }
    val wholesale = remember { mutableStateOf("") }; val category = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("") }; val altUnit = remember { mutableStateOf("") }
    val minStock = remember { mutableStateOf("") }; val itemType = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }; val cess = remember { mutableStateOf("") }
    val wholesaleMin = remember { mutableStateOf("") }; val altFactor = remember { mutableStateOf("") }
    val saleDisc = remember { mutableStateOf("") }; val saleDiscType = remember { mutableStateOf("") }
    // The owner's item fields (c1..c6), as saved; those switched off are kept as they are.
    val custom = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The item form: the item edited (none: a new one), its photo until saved, the save's state and messages.
    val editing = remember { mutableStateOf<HopProduct?>(null) }
    val showCreate = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val newPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val bulkMsg = remember { mutableStateOf<String?>(null) }
    // Select mode, find by photo, the bulk update, the stock value and the import.
    val selecting = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val searchPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val photoMatches = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val matchEditing = remember { mutableStateOf<JsonObject?>(null) }
    val bulk = remember { mutableStateOf(false) }
    val bGst = remember { mutableStateOf("") }; val bUnit = remember { mutableStateOf("") }; val bHsn = remember { mutableStateOf("") }
    val bNewCat = remember { mutableStateOf("") }; val bSalePct = remember { mutableStateOf("") }; val bBuyPct = remember { mutableStateOf("") }
    val bMrpPct = remember { mutableStateOf("") }; val bCategory = remember { mutableStateOf("") }
    val bPicked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val bPreview = remember { mutableStateOf<JsonElement?>(null) }
    val stockValue = remember { mutableStateOf<Double?>(null) }
    val importing = remember { mutableStateOf(false) }
    // The barcode scan: the item a code finds (or a new one's code), its message, the counts checked, a code new to the shop.
    val ctx = LocalContext.current
    val scanned = remember { mutableStateOf<JsonObject?>(null) }
    val scanMsg = remember { mutableStateOf<String?>(null) }
    val counted = remember { mutableStateOf<JsonObject?>(null) }
    val addFor = remember { mutableStateOf<Pair<String, List<HopBarcodeScan.ScanCount>>?>(null) }
    fun v(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    fun edit(p: HopProduct?) {
        editing.value = p; newPhoto.value = null; formError.value = null
        name.value = p?.name.orEmpty(); price.value = p?.sellingPrice?.let { hopNum(it) }.orEmpty()
        gst.value = hopNum(p?.gstPct ?: 5.0); stock.value = p?.stockQty?.let { hopNum(it) }.orEmpty()
        servicePeriod.value = p?.servicePeriodDays?.toString().orEmpty()
        itemCode.value = p?.code.orEmpty(); hsn.value = p?.hsn.orEmpty(); buyPrice.value = p?.purchasePrice?.let { hopNum(it) }.orEmpty()
        mrp.value = p?.mrp?.let { hopNum(it) }.orEmpty(); wholesale.value = p?.wholesalePrice?.let { hopNum(it) }.orEmpty()
        category.value = p?.category.orEmpty(); unit.value = p?.unit.orEmpty(); altUnit.value = p?.altUnit.orEmpty()
        minStock.value = p?.minStock?.let { hopNum(it) }.orEmpty(); itemType.value = p?.itemType.orEmpty()
        brand.value = p?.brand.orEmpty(); cess.value = p?.cessPct?.let { hopNum(it) }.orEmpty()
        wholesaleMin.value = p?.wholesaleMinQty?.let { hopNum(it) }.orEmpty(); altFactor.value = p?.altUnitFactor?.let { hopNum(it) }.orEmpty()
        saleDisc.value = p?.saleDisc?.let { hopNum(it) }.orEmpty(); saleDiscType.value = p?.saleDiscType.orEmpty()
        custom.value = p?.customFields.orEmpty()
    }
    val photoPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val raw = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        scope.launch {
            val jpg = shrinkPickedPhoto(raw)
            findByPhoto(ctx, jpg, photoMatches, formError)
            searchPhoto.value = jpg
        }
    }
    LaunchedEffect(Unit) { vm.fetchHopProducts(false) }
    LaunchedEffect(products) { loadStockValue(ctx, stockValue) }
    if (importing.value) HopImportDialog("items") { had -> importing.value = false; if (had) vm.fetchHopProducts(false) }
    searchPhoto.value?.let { jpg ->
        HopPhotoMatchDialog(photoMatches.value, newLabel = "New item with this photo", onPick = { m ->
            searchPhoto.value = null
            scope.launch {
                val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
                lookupEditingForMatch(tok, m, matchEditing)
                edit(Gson().fromJson(matchEditing.value, HopProduct::class.java))
            }
        }, onNew = { edit(null); newPhoto.value = jpg; searchPhoto.value = null }, onClose = { searchPhoto.value = null })
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        stockValue.value?.let { Text("Stock value ₹" + INR.format(it)) }
        addFor.value?.let { Text("New code ${it.first}: type its name and tap Add item") }
        val eid = editing.value?.id
        if (editing.value != null) Text("Edit ${editing.value?.name.orEmpty()}")
        Field("Item name", name)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Sale price", price) }
            Box(Modifier.weight(1f)) { Field("GST %", gst) }
            Box(Modifier.weight(1f)) { Field("Opening stock", stock) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Item code", itemCode) }
            Box(Modifier.weight(1f)) { Field("HSN", hsn) }
            Box(Modifier.weight(1f)) { Field("Item type", itemType) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Purchase price", buyPrice) }
            Box(Modifier.weight(1f)) { Field("MRP", mrp) }
            Box(Modifier.weight(1f)) { Field("Wholesale price", wholesale) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Category", category) }
            Box(Modifier.weight(1f)) { Field("Brand", brand) }
            Box(Modifier.weight(1f)) { Field("Cess %", cess) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Unit", unit) }
            Box(Modifier.weight(1f)) { Field("Alternate unit", altUnit) }
            Box(Modifier.weight(1f)) { Field("Reorder level", minStock) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { Field("Wholesale min qty", wholesaleMin) }
            Box(Modifier.weight(1f)) { Field("Alternate unit factor", altFactor) }
            Box(Modifier.weight(1f)) { Field("Sale discount", saleDisc) }
        }
        OneOf("Discount type", listOf("percent" to "Percent", "amount" to "Amount"), saleDiscType)
        ExtraFieldInputs(HopExtraFields.item(), custom)
        Field("Service every (days)", servicePeriod)
        HopProductPhotoPicker(null, newPhoto.value) { newPhoto.value = it }
        formError.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !busy.value, onClick = {
                scope.launch {
                    val code = addFor.value?.first ?: scanned.value?.takeIf { !it.has("id") }?.let { v(it, "barcode") }
                    val p = editing.value
                    val jpg = newPhoto.value
                    fun t(v: MutableState<String>) = v.value.trim().ifBlank { null }
                    fun d(v: MutableState<String>) = v.value.trim().toDoubleOrNull()
                    // The barcode, which the form doesn't show, goes back as the item holds it.
                    saveHopProduct(p, vm, HopCreateProductRequest(name = name.value.trim(), code = t(itemCode), hsn = t(hsn),
                        sellingPrice = price.value.toDoubleOrNull(), purchasePrice = d(buyPrice), gstPct = gst.value.toDoubleOrNull(),
                        stockQty = stock.value.toDoubleOrNull(), brand = t(brand), category = t(category), unit = t(unit), itemType = t(itemType),
                        mrp = d(mrp), wholesalePrice = d(wholesale), wholesaleMinQty = d(wholesaleMin), minStock = d(minStock),
                        saleDisc = d(saleDisc), saleDiscType = t(saleDiscType), altUnit = t(altUnit), altUnitFactor = d(altFactor),
                        barcode = code ?: p?.barcode, customFields = custom.value.filterValues { it.isNotBlank() }, cessPct = d(cess),
                        servicePeriodDays = servicePeriod.value.trim().toIntOrNull()),
                        busy, formError, newPhoto, ctx, showCreate, editing)
                    if (formError.value != null) return@launch
                    edit(null); vm.fetchHopProducts(false)
                    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
                    // An edited item's new photo goes up once the item is saved.
                    if (p?.id != null && jpg != null) sendPhotoAfterSave(tok, p.id, jpg, bulkMsg)
                    // A code met mid-scan: the scan goes on from its list, the new item counted once.
                    val (c, list) = addFor.value ?: return@launch
                    addFor.value = null
                    addScannedItem(HopBarcodeScan.lookup(tok, c), list, c, tok, ctx, scope, scanned, scanMsg, counted, addFor)
                }
            }) { Text(if (editing.value == null) "Add item" else "Save item") }
            if (eid != null) {
                TextButton(onClick = { scope.launch { deleteHopProduct(ctx, eid, vm, busy, formError, editing); if (editing.value == null) edit(null) } }) { Text("Delete item") }
                TextButton(onClick = { edit(null) }) { Text("Cancel") }
            }
        }
        if (eid != null) TextButton(onClick = { scope.launch { removeProductPhoto(ctx, eid, bulkMsg) } }) { Text("Remove saved photo") }
        Row {
            TextButton(onClick = {
                scope.launch { NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let { startScanWithEmptyList(it, ctx, scope, scanned, scanMsg, counted, addFor) } }
            }) { Text("Scan barcode") }
            TextButton(onClick = { photoPick.launch("image/*") }) { Text("Find by photo") }
            TextButton(onClick = { importing.value = true }) { Text("Import") }
        }
        scanMsg.value?.let { Text(it) }
        scanned.value?.let { Text("Scanned: ${v(it, "name").ifBlank { "New item" }} · ${v(it, "barcode").ifBlank { v(it, "code") }} · stock ${v(it, "stock_qty")}") }
        counted.value?.getAsJsonArray("rows")?.forEach { r ->
            val o = r.asJsonObject
            Text("${v(o, "name").ifBlank { "New item" }} (${v(o, "code")}): counted ${v(o, "counted")} · stock ${v(o, "stock_qty")}")
        }
        bulkMsg.value?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { selecting.value = !selecting.value; picked.value = emptySet() }) { Text(if (selecting.value) "Done selecting" else "Select") }
            if (selecting.value && picked.value.isNotEmpty()) {
                TextButton(enabled = !busy.value, onClick = { scope.launch { bulkDeleteHopProducts(ctx, vm, busy, bulkMsg, picked, selecting) } }) { Text("Delete ${picked.value.size}") }
                TextButton(onClick = { bPicked.value = picked.value.map { it.toString() }.toSet(); bPreview.value = null; bulk.value = true }) { Text("Bulk update") }
            }
        }
        if (bulk.value) {
            Text("Bulk update ${bPicked.value.size.takeIf { it > 0 } ?: "the category's"} item(s): blank fields stay as they are")
            if (bPicked.value.isEmpty()) Field("Category", bCategory)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Set GST %", bGst) }; Box(Modifier.weight(1f)) { Field("Set unit", bUnit) }
                Box(Modifier.weight(1f)) { Field("Set HSN", bHsn) }
            }
            Field("Move to category", bNewCat)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Sale price %", bSalePct) }; Box(Modifier.weight(1f)) { Field("Purchase price %", bBuyPct) }
                Box(Modifier.weight(1f)) { Field("MRP %", bMrpPct) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { scope.launch { NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let {
                    bulkUpdatePreview(it, bGst, bUnit, bHsn, bNewCat, bSalePct, bBuyPct, bMrpPct, bPicked, bCategory, bPreview, formError) } } }) { Text("Preview") }
                Button(onClick = { scope.launch { NexoraAppGraph.tokenManager(ctx).peekAccessToken()?.let {
                    bulkUpdateApply(it, bGst, bUnit, bHsn, bNewCat, bSalePct, bBuyPct, bMrpPct, bPicked, bCategory, ctx,
                        { bulk.value = false; selecting.value = false; picked.value = emptySet(); vm.fetchHopProducts(false) }, formError) } } }) { Text("Apply") }
                TextButton(onClick = { bulk.value = false }) { Text("Close") }
            }
            bPreview.value?.asJsonObject?.let { pv ->
                Text("${pv.get("updated")?.asInt ?: 0} item(s) would change")
                pv.getAsJsonArray("rows")?.forEach { r ->
                    val o = r.asJsonObject
                    Text(v(o, "name") + ": " + o.getAsJsonObject("changes").entrySet().joinToString(", ") { (k, c) ->
                        "$k ${c.asJsonArray[0].takeIf { it.isJsonPrimitive }?.asString.orEmpty()} → ${c.asJsonArray[1].asString}" })
                }
            }
        }
        products.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable {
                if (selecting.value) p.id?.let { picked.value = if (it in picked.value) picked.value - it else picked.value + it } else edit(p)
            }) {
                if (selecting.value) Checkbox(p.id in picked.value, { on -> p.id?.let { picked.value = if (on) picked.value + it else picked.value - it } })
                Text("${p.name} · ₹${hopNum(p.sellingPrice ?: 0.0)} · GST ${hopNum(p.gstPct ?: 0.0)}% · stock ${hopNum(p.stockQty ?: 0.0)}" +
                    (p.servicePeriodDays?.let { " · service every $it days" } ?: ""), Modifier.padding(vertical = 6.dp))
            }
        }
    }
}

/** Stock in hand per item, and a stock journal entry (+ in / − out) for the tapped item. */
@Composable
internal fun HopStockPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val stock by vm.hopStock.collectAsState()
    val pick = remember { mutableStateOf<Long?>(null) }
    val delta = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    LaunchedEffect(Unit) { vm.fetchHopStock(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        pick.value?.let { id ->
            Text("Adjust " + stock.firstOrNull { it.id == id }?.name.orEmpty())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { Field("Qty + / −", delta) }
                Box(Modifier.weight(1f)) { Field("Reason", reason) }
            }
            Field("Date", date)
            Button(onClick = {
                scope.launch {
                    val d = delta.value.toDoubleOrNull() ?: return@launch
                    if (vm.createHopStockJournal(HopStockJournalRequest(id, d, date.value.trim(), reason.value.ifBlank { null }))) {
                        pick.value = null; delta.value = ""; vm.fetchHopStock(false)
                    }
                }
            }) { Text("Save entry") }
        }
        LazyColumn {
            items(stock) { p ->
                Text("${p.name} · ${hopNum(p.stockQty ?: 0.0)} ${p.unit.orEmpty()}".trim(),
                    Modifier.fillMaxWidth().clickable { pick.value = p.id }.padding(vertical = 8.dp))
            }
        }
    }
}
