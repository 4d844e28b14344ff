package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.UiThemeData
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.screens.APP_THEMES
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

/*
 * Business drawer pages of the customers and overdue bills, the business rules, the targets by group, the One Office
 * records and the app theme.
 */

/** Overdue bills: the sale bills past their due date ([AuthViewModel.fetchHopOverdueBills]); a bill opens. */
@Composable
fun HopOverdueBillsPane(vm: AuthViewModel) {
    val d by vm.hopOverdueBills.collectAsState()
    LaunchedEffect(Unit) { vm.fetchHopOverdueBills(false) }
    DeskColumn {
        Text("${d?.count ?: 0} overdue · ${wkInr(d?.totalOverdue ?: 0.0)}", fontWeight = FontWeight.Bold)
        d?.bills.orEmpty().forEach { b ->
            HorizontalDivider()
            Text("${b.partyName.orEmpty()} · ${b.txnNumber.orEmpty()} · due ${wkDate(b.dueDate.orEmpty())} · ${b.daysOverdue ?: 0} days · ${wkInr(b.balanceAmount ?: 0.0)}",
                Modifier.fillMaxWidth().clickable { b.id?.let { HopMode.openDoc.value = it } }.padding(vertical = 6.dp))
        }
    }
}

/** Customer Dashboard: each customer's business and what is outstanding ([AuthViewModel.fetchHopCustomerDash]). */
@Composable
fun HopCustomerDashPane(vm: AuthViewModel) {
    val rows by vm.hopCustomerDash.collectAsState()
    LaunchedEffect(Unit) { vm.fetchHopCustomerDash(false) }
    DeskColumn {
        if (rows.isEmpty()) Text("No customers yet.", color = WK_MUTED)
        rows.forEach { c ->
            HorizontalDivider()
            Text(listOfNotNull(c.company, c.customer, c.city).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.Bold)
            Text(listOfNotNull(c.outstanding?.let { "Outstanding ${wkInr(it)}" }, c.totalBusiness?.let { "Business ${wkInr(it)}" },
                c.invoiceCount?.let { "$it bills" }, c.averageOrderValue?.let { "Average order ${wkInr(it)}" },
                c.lastPurchase?.let { "Last bought ${wkDate(it)}" }, c.lastMeeting?.let { "Last met ${wkDate(it)}" },
                c.potentialRating).joinToString(" · "), color = WK_MUTED)
        }
    }
}

/**
 * Business rules: the draft policy's values, checked ([validatePolicy]), submitted ([submitPolicy]) and made the
 * active one ([activatePolicy]); a rule opened from a work item ([HopWorkNav.focusRule]) stands first.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopBusinessRulesPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val pol = remember { mutableStateOf<JsonObject?>(null) }
    val draftId = remember { mutableStateOf(0L) }
    val draftRev = remember { mutableStateOf<Long?>(null) }
    val vals = remember { mutableStateMapOf<String, Any?>() }
    val problems = remember { mutableStateOf<List<String>>(emptyList()) }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val focus = remember { HopWorkNav.focusRule.value.also { HopWorkNav.focusRule.value = null } }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/policies/current").asJsonObject }.onSuccess {
            pol.value = it; draftId.value = it.wl("id") ?: 0L; draftRev.value = it.wl("revision"); vals.clear()
        }.onFailure { err.value = it.message }
    }
    fun run(job: suspend () -> Unit) {
        err.value = null
        scope.launch { runCatching { job() }.onFailure { err.value = it.message } }
    }
    DeskColumn {
        val p = pol.value ?: return@DeskColumn
        Text("Draft · revision ${draftRev.value ?: 0} · ${p.ws("status")}", fontWeight = FontWeight.Bold)
        p.getAsJsonObject("active")?.let { a -> Text("Active since ${wkDate(a.ws("activated_at"))}", color = WK_MUTED) }
        val labels = p.getAsJsonObject("labels")
        p.getAsJsonObject("values")?.keySet().orEmpty().sortedBy { it != focus }.forEach { k ->
            OutlinedTextField((vals[k] ?: p.getAsJsonObject("values").ws(k)).toString(), { vals[k] = it },
                label = { Text(labels?.ws(k)?.ifBlank { null } ?: k) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { run { validatePolicy(token, vals, pol, problems) } }) { Text("Check") }
            Button(onClick = { run { submitPolicy(token, draftId, reload) } }) { Text("Submit") }
            Button(onClick = { run { activatePolicy(token, draftId, draftRev, reload) } }) { Text("Activate") }
        }
        problems.value.forEach { Text(it, color = if (it.startsWith("✔")) WK_INK else WK_RED) }
        err.value?.let { Text(it, color = WK_RED) }
    }
}

/** Targets per person: the targets of this period by region / team / category ([HopGroupTargetsCard]). */
@Composable
fun HopGroupTargetsPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val g = remember { mutableStateOf<JsonObject?>(null) }
    val reload = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/targets/groups").asJsonObject }
            .onSuccess { g.value = it }.onFailure { err.value = it.message }
    }
    DeskColumn {
        err.value?.let { Text(it, color = WK_RED) }
        g.value?.let { HopGroupTargetsCard(token, it) { reload.value++ } }
    }
}

/** The One Office record pages (drawer key "of_" + [RKind.key]): what the office keeps of each. */
private val RECORD_KINDS = listOf(
    RKind("orders", "Orders (workspace)", "Orders taken at the office and where each stands.", "/api/v1/hop/front/orders", null,
        listOf("party_name", "item"), listOf("qty", "status"), listOf("party_name", "item", "qty", "amount", "due_on", "status"),
        create = "/api/v1/hop/front/orders", form = listOf(RField("party_name", "Customer", required = true),
            RField("item", "What they ordered", required = true), RField("qty", "Quantity", "num"), RField("amount", "Amount", "num"),
            RField("due_on", "Needed by (yyyy-mm-dd)"))),
    RKind("operations", "Operations", "Jobs in work and who does them.", "/api/v1/hop/front/operations", null,
        listOf("title"), listOf("person", "due_on", "status"), listOf("title", "person", "due_on", "status"),
        create = "/api/v1/hop/front/operations", form = listOf(RField("title", "Job", required = true), RField("person", "Done by"),
            RField("due_on", "Due on (yyyy-mm-dd)"))),
    RKind("supplier_bills", "Supplier bills", "Suppliers' bills against the purchase bills; each keeps its PDF.",
        "/api/v1/hop/front/supplier_bills", null, listOf("bill_no", "supplier"), listOf("amount", "status"),
        listOf("bill_no", "supplier", "amount", "status"), create = "/api/v1/hop/front/supplier_bills",
        form = listOf(RField("purchase_bill", "Purchase bill", "purchase_bill", required = true),
            RField("bill_no", "Supplier's bill no.", required = true), RField("amount", "Amount", "num"))),
    RKind("samples", "Samples (order flow)", "Samples sent to customers before an order.", "/api/v1/hop/front/samples", null,
        listOf("party_name", "item"), listOf("sent_on", "status"), listOf("party_name", "item", "sent_on", "status"),
        create = "/api/v1/hop/front/samples", form = listOf(RField("party_name", "Customer", required = true),
            RField("item", "Sample of", required = true), RField("sent_on", "Sent on (yyyy-mm-dd)"))),
    RKind("movements", "Office register", "What came into the office and went out.", "/api/v1/hop/front/movements", null,
        listOf("what"), listOf("direction", "party_name"), listOf("what", "direction", "party_name", "status"),
        create = "/api/v1/hop/front/movements", form = listOf(RField("what", "What came in / went out", required = true),
            RField("direction", "In or out"), RField("party_name", "From / to"))),
    RKind("demands", "Unsourced demand", "Items asked for that we don't keep.", "/api/v1/hop/front/demands", null,
        listOf("item"), listOf("party_name", "qty"), listOf("item", "party_name", "qty", "status"),
        create = "/api/v1/hop/front/demands", form = listOf(RField("item", "Item asked for", required = true),
            RField("party_name", "Asked by"), RField("qty", "Quantity", "num"))),
    RKind("service_tickets", "Service tickets", "Customers' service calls until they are closed.", "/api/v1/hop/front/service_tickets",
        null, listOf("party_name"), listOf("problem", "status"), listOf("party_name", "phone", "problem", "status"),
        create = "/api/v1/hop/front/service_tickets", form = listOf(RField("party_name", "Customer", required = true),
            RField("phone", "Phone"), RField("problem", "Problem", required = true))),
    RKind("occasions", "Customer occasions", "Customers' birthdays, anniversaries and other days.", "/api/v1/hop/front/occasions", null,
        listOf("party_name", "occasion"), listOf("date"), listOf("party_name", "occasion", "date"),
        create = "/api/v1/hop/front/occasions", form = listOf(RField("party_name", "Customer", required = true),
            RField("occasion", "Occasion", required = true), RField("date", "Date (yyyy-mm-dd)"))),
    RKind("lost", "Lost business", "Business we lost and why.", "/api/v1/hop/front/lost", null,
        listOf("party_name"), listOf("reason", "amount"), listOf("party_name", "reason", "amount"),
        create = "/api/v1/hop/front/lost", form = listOf(RField("party_name", "Customer", required = true),
            RField("reason", "Why lost", required = true), RField("amount", "Amount", "num"))),
    RKind("handovers", "Handover", "Work handed from one person to another.", "/api/v1/hop/front/handovers", null,
        listOf("what"), listOf("from_person", "to_person", "status"), listOf("what", "from_person", "to_person", "status"),
        create = "/api/v1/hop/front/handovers", form = listOf(RField("what", "What is handed over", required = true),
            RField("from_person", "From"), RField("to_person", "To", required = true))),
)

/** The record kind of a drawer key, or null. */
fun recordKindOf(key: String): RKind? = RECORD_KINDS.firstOrNull { "of_" + it.key == key }

/**
 * A One Office record page: its records (one opened from a work item, [HopWorkNav.openRecord], stands open) and
 * [RKind.newLabel]'s form saved with [saveRecord]; a supplier bill's copies are saved as PDFs ([saveBillPdf]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopRecordPane(kind: RKind) {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val rows = remember(kind) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val bills = remember(kind) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val vals = remember(kind) { mutableStateMapOf<String, String>() }
    val adding = remember(kind) { mutableStateOf(false) }
    val open = remember(kind) { mutableStateOf(HopWorkNav.openRecord.value?.takeIf { it.first == kind.key }?.second) }
    val reload = remember(kind) { mutableStateOf(0) }
    val err = remember(kind) { mutableStateOf<String?>(null) }
    val busy = remember(kind) { mutableStateOf(false) }
    LaunchedEffect(kind, reload.value) {
        runCatching { HopJsonApi.get(token, kind.list).asJsonObject.wlist("rows") }
            .onSuccess { rows.value = it }.onFailure { err.value = it.message }
        if (kind.form.any { it.type == "purchase_bill" }) {
            runCatching { HopJsonApi.get(token, "/api/v1/hop/party-transactions?txn_type=2").asJsonArray.map { it.asJsonObject } }
                .onSuccess { bills.value = it }.onFailure { err.value = it.message }
        }
    }
    DeskColumn {
        Text(kind.intro, color = WK_MUTED)
        if (!adding.value) Button(onClick = { adding.value = true }) { Text(kind.newLabel) }
        else {
            kind.form.forEach { f ->
                val label = f.label + if (f.required) " *" else ""
                if (f.type == "purchase_bill") {
                    Text(label, color = WK_MUTED)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        bills.value.forEach { b ->
                            FilterChip(selected = vals[f.key] == b.ws("id"), onClick = { vals[f.key] = b.ws("id") },
                                label = { Text("${b.ws("txn_number")} · ${b.ws("party_name")}") })
                        }
                    }
                } else OutlinedTextField(vals[f.key] ?: "", { vals[f.key] = it }, label = { Text(label) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
            Button(enabled = !busy.value && kind.form.all { !it.required || !vals[it.key].isNullOrBlank() }, onClick = {
                busy.value = true; err.value = null
                scope.launch { saveRecord(kind, vals, token, { vals.clear(); adding.value = false; reload.value++ }, err, busy) }
            }) { Text("Save") }
        }
        err.value?.let { Text(it, color = WK_RED) }
        if (rows.value.isEmpty()) Text("Nothing here yet.", color = WK_MUTED)
        rows.value.forEach { r ->
            val id = r.wl(kind.idKey)
            HorizontalDivider()
            Column(Modifier.fillMaxWidth().clickable { open.value = if (open.value == id) null else id }) {
                Text(kind.rowTitle.map { r.ws(it) }.filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.Bold)
                Text(kind.rowSub.map { r.ws(it) }.filter { it.isNotBlank() }.joinToString(" · "), color = WK_MUTED)
            }
            if (open.value == id) {
                kind.show.forEach { k -> r.ws(k).takeIf { it.isNotBlank() }?.let { Text("${k.replace('_', ' ')}: $it") } }
                r.wlist("copies").forEach { c ->
                    TextButton(onClick = { scope.launch { saveBillPdf(token, r.wl("txn_id") ?: 0L, c.ws("id"), ctx, err) } }) {
                        Text("Save PDF · ${c.ws("file_name")}")
                    }
                }
            }
        }
    }
}

/** Theme: the app's colour theme, kept on this phone and on the account ([AuthViewModel.updateTheme]), read back from the account. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopThemePane(vm: AuthViewModel) {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val theme by vm.currentTheme.collectAsState()
    val saved = remember { mutableStateOf<UiThemeData?>(null) }
    LaunchedEffect(Unit) {
        runCatching { AuthRepository(RetrofitClient.apiService).getMyUiTheme(token).body()?.data }.onSuccess { saved.value = it }
    }
    DeskColumn {
        Text("App theme", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            APP_THEMES.forEach { key ->
                FilterChip(selected = theme == key, onClick = { vm.updateTheme(key) },
                    label = { Text(key.substringBefore('_').replaceFirstChar { it.uppercase() }) })
            }
        }
        saved.value?.let { s ->
            Text(if (s.saved == true) "Saved on your account: ${s.theme.orEmpty().substringBefore('_').replaceFirstChar { it.uppercase() }}"
                else "Not saved on your account yet", color = WK_MUTED)
        }
    }
}
