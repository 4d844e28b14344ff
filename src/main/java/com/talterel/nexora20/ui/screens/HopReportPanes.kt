package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.addStaffEmail
import com.talterel.nexora20.ui.hop.addStaffEmailPermission
import com.talterel.nexora20.ui.hop.deleteStaffEmail
import com.talterel.nexora20.ui.hop.deleteStaffEmailPermission
import com.talterel.nexora20.ui.hop.deleteStaffRole
import com.talterel.nexora20.ui.hop.checkRoleEditorAreas
import com.talterel.nexora20.ui.hop.deleteCommissionEntry
import com.talterel.nexora20.ui.hop.payCommissionEntry
import com.talterel.nexora20.ui.hop.saveBizRole
import com.talterel.nexora20.ui.hop.saveCommissionWorksheet
import com.talterel.nexora20.ui.hop.wkInr
import com.talterel.nexora20.ui.hop.wl
import com.talterel.nexora20.ui.hop.wlist
import com.talterel.nexora20.ui.hop.ws
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.DownloadNotifier
import java.time.LocalDate
import kotlinx.coroutines.launch

// Plain Business pages for the Reports and Team drawer keys: GST reports, the Tally export, commission on sale invoices, staff roles.

@Composable
private fun ReportField(label: String, state: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = modifier)
}

/** The financial year's first day (1 April). */
private fun fyStart(): String = LocalDate.now().let { (if (it.monthValue >= 4) it.year else it.year - 1).toString() + "-04-01" }

/** GST by HSN and rate for a period, with the GSTR-1 invoices. */
@Composable
internal fun HopGstReportsPane(vm: AuthViewModel) {
    val from = remember { mutableStateOf(fyStart()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    val hsn by vm.hopGstHsn.collectAsState()
    val gstr1 by vm.getHopGstr1().collectAsState()
    val err by vm.hopModuleError.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ReportField("From", from, Modifier.weight(1f))
            ReportField("To", to, Modifier.weight(1f))
        }
        Button(onClick = { vm.fetchHopGstHsn(false, from.value.trim(), to.value.trim()) }) { Text("Run") }
        err?.let { Text(it, color = Color(0xFFB91C1C)) }
        hsn?.let { r ->
            Text("Taxable ${wkInr(r.taxableTotal ?: 0.0)} · GST ${wkInr(r.taxTotal ?: 0.0)}")
            r.rows.orEmpty().forEach { row ->
                Text("HSN ${row.hsn ?: "—"} · ${hopNum(row.taxPct ?: 0.0)}% · taxable ${wkInr(row.taxable ?: 0.0)} · tax ${wkInr(row.taxAmount ?: 0.0)}")
            }
        }
        gstr1?.let { g ->
            Text("GSTR-1 · ${g.invoiceCount ?: 0} invoices · taxable ${wkInr(g.taxableApprox ?: 0.0)}")
            g.invoices.orEmpty().forEach { Text("${it.txnNumber} · ${it.partyName} · ${wkInr(it.totalAmount ?: 0.0)}") }
        }
    }
}

/** The Tally export of a period, saved to Downloads as XML vouchers or a CSV day book. */
@Composable
internal fun HopTallyExportPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val from = remember { mutableStateOf(fyStart()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    val msg = remember { mutableStateOf<String?>(null) }
    fun export(kind: String) = scope.launch {
        msg.value = runCatching {
            val (bytes, name) = vm.downloadHopTallyExport(kind, from.value.trim(), to.value.trim())
            DownloadNotifier.saveToDownloads(ctx, name, bytes, if (kind == "csv") "text/csv" else "application/xml")
                ?: throw Exception("Could not save $name")
            "Saved $name to Downloads (${bytes.size} bytes)"
        }.getOrElse { it.message ?: "Export failed" }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ReportField("From", from, Modifier.weight(1f))
            ReportField("To", to, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = { export("xml") }) { Text("Export XML") }
            Button(onClick = { export("csv") }) { Text("Export CSV") }
        }
        msg.value?.let { Text(it) }
    }
}

/** Sale invoices with the agent's commission worksheet, and the commission entries to pay. */
@Composable
internal fun HopCommissionPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val invoices by vm.hopCommissionInvoices.collectAsState()
    val open = remember { mutableStateOf<HopCommissionInvoice?>(null) }
    val agent = remember { mutableStateOf("") }
    val pct = remember { mutableStateOf("") }
    val tds = remember { mutableStateOf("") }
    val paid = remember { mutableStateOf(false) }
    val paidOn = remember { mutableStateOf(LocalDate.now().toString()) }
    val notes = remember { mutableStateOf("") }
    val keep = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    var entries by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val viewing = remember { mutableStateOf<JsonObject?>(null) }
    val accounts = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // The entry whose payment date and account are being asked.
    val paying = remember { mutableStateOf<JsonObject?>(null) }
    val payOn = remember { mutableStateOf(LocalDate.now().toString()) }
    LaunchedEffect(Unit) {
        fetchCommissionInvoices(vm)
        runCatching { HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.wlist("accounts") }.onSuccess { accounts.value = it }
    }
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/commission/entries").asJsonObject }
            .onSuccess { o -> entries = o.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty() }
            .onFailure { err.value = it.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val inv = open.value
        if (inv != null) {
            Text("${inv.invoiceNo} · ${inv.partyName ?: inv.customerCompany} · ${wkInr(inv.amount ?: 0.0)}")
            ReportField("Agent", agent)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ReportField("Commission %", pct, Modifier.weight(1f))
                ReportField("TDS %", tds, Modifier.weight(1f))
            }
            FilterChip(selected = paid.value, onClick = { paid.value = !paid.value }, label = { Text("Commission paid") })
            if (paid.value) ReportField("Paid on", paidOn)
            ReportField("Notes", notes)
            FilterChip(selected = keep.value, onClick = { keep.value = !keep.value }, label = { Text("Remember for this party") })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(enabled = !busy.value && agent.value.isNotBlank(), onClick = {
                    busy.value = true; err.value = null
                    scope.launch {
                        saveCommissionWorksheet(token, inv.partyTxnId ?: inv.id ?: 0L, agent, pct, tds, paid, paidOn, notes, keep,
                            { open.value = null; reload.intValue++ }, err, busy)
                    }
                }) { Text("Save worksheet") }
                TextButton(onClick = { open.value = null }) { Text("Close") }
            }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        viewing.value?.let { v ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Entry of ${v.get("agent_name")?.asString} on ${v.get("invoice_no")?.asString}", Modifier.weight(1f))
                TextButton(onClick = { scope.launch { deleteCommissionEntry(token, v.get("id")?.asLong, viewing, reload, err) } }) { Text("Delete entry") }
                TextButton(onClick = { viewing.value = null }) { Text("Close") }
            }
        }
        entries.forEach { e ->
            Row(Modifier.fillMaxWidth().clickable { viewing.value = e }) {
                Text("${e.get("agent_name")?.asString} · ${e.get("invoice_no")?.asString} · commission ${wkInr(e.get("commission_amount")?.asDouble ?: 0.0)}" +
                    " · TDS ${wkInr(e.get("tds_amount")?.asDouble ?: 0.0)} · net ${wkInr(e.get("net_amount")?.asDouble ?: 0.0)} · ${e.get("payment_status")?.asString}" +
                    (if (e.ws("payment_status") == "paid" && e.ws("paid_on").isNotBlank()) " on ${e.ws("paid_on")}" else ""),
                    Modifier.weight(1f))
                if (e.get("payment_status")?.asString != "paid") TextButton(onClick = {
                    paying.value = e; payOn.value = LocalDate.now().toString(); account.value = 0L
                }) { Text("Mark paid") }
            }
            if (paying.value === e) {
                ReportField("Paid on", payOn)
                accounts.value.forEach { a ->
                    FilterChip(selected = account.value == a.wl("id"), onClick = { account.value = a.wl("id") ?: 0L },
                        label = { Text(a.ws("name").ifBlank { a.ws("account_name") }) })
                }
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { payCommissionEntry(token, e.get("id").asLong, payOn, account, { paying.value = null; reload.intValue++ }, err, busy) }
                }) { Text("Save paid") }
            }
        }
        Text("Sale invoices")
        invoices.forEach { i ->
            Text("${i.invoiceNo} · ${i.partyName ?: i.customerCompany} · ${wkInr(i.amount ?: 0.0)}",
                Modifier.fillMaxWidth().clickable {
                    // The invoice's saved worksheet, if any, fills the form.
                    val w = entries.firstOrNull { it.wl("party_txn_id") == (i.partyTxnId ?: i.id) }
                    open.value = i; agent.value = w?.ws("agent_name") ?: ""; pct.value = w?.ws("commission_pct") ?: ""
                    tds.value = w?.ws("tds_pct") ?: ""; paid.value = w?.ws("payment_status") == "paid"
                    paidOn.value = w?.ws("paid_on")?.ifBlank { null } ?: LocalDate.now().toString(); notes.value = w?.ws("notes") ?: ""
                    keep.value = w?.get("remember_for_party")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                }.padding(vertical = 8.dp))
        }
    }
}

/** The areas a staff role opens, each closed, view-only or editable (owner only). */
private val ROLE_AREAS = listOf("parties" to R.string.sp_a_parties_t, "crm" to R.string.sp_a_crm_t, "sales" to R.string.sp_a_sales_t,
    "purchase" to R.string.sp_a_purchase_t, "items" to R.string.sp_a_items_t, "money" to R.string.sp_a_money_t,
    "reports" to R.string.sp_a_reports_t, "costs" to R.string.sp_a_costs_t, "salary" to R.string.sp_a_salary_t,
    "settings" to R.string.sp_a_settings_t, "policies" to R.string.sp_a_policies_t, "approvals" to R.string.sp_a_approvals_t,
    "export" to R.string.sp_a_export_t, "fees" to R.string.sp_a_fees_t, "kyc" to R.string.sp_a_kyc_t, "office" to R.string.sp_a_office_t,
    "purchase_order" to R.string.sp_a_purchase_order_t, "quality" to R.string.sp_a_quality_t, "quotation" to R.string.sp_a_quotation_t,
    "quotation_rate" to R.string.sp_a_quotation_rate_t, "supplier_payment" to R.string.sp_a_supplier_payment_t,
    "team_admin" to R.string.sp_a_team_admin_t)

/** Staff roles with the areas each opens; a role is checked, then saved; staff e-mails are given roles. */
@Composable
internal fun HopStaffRolesPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val name = remember { mutableStateOf("") }
    val cur = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val note = remember { mutableStateOf("") }
    val check = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    var roles by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val newEmail = remember { mutableStateOf("") }
    val newEmailRoles = remember { mutableStateOf<Set<String>>(emptySet()) }
    var emails by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // The name of the role being edited (null: a new role).
    val editing = remember { mutableStateOf<String?>(null) }
    // Runs a staff-permission call, then reloads; a failure shows its message.
    fun act(call: suspend () -> Unit) {
        err.value = null
        scope.launch { runCatching { call() }.onSuccess { reload.intValue++ }.onFailure { err.value = it.message } }
    }
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/staff-permissions/roles").asJsonObject }
            .onSuccess { o -> roles = o.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty() }
            .onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/staff-permissions/emails").asJsonObject }
            .onSuccess { o -> emails = o.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty() }
            .onFailure { err.value = it.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        editing.value?.let { Text(stringResource(R.string.sp_edit_title) + ": " + it) }
        ReportField("Role name", name)
        ROLE_AREAS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { (a, title) ->
                    // Each tap moves the area on: closed, view only, editable, closed again.
                    val level = cur.value[a] ?: "none"
                    val next = mapOf("none" to "view", "view" to "edit", "edit" to "none").getValue(level)
                    FilterChip(selected = level != "none", onClick = { cur.value = cur.value + (a to next) }, label = { Text(stringResource(title) + ": $level") })
                }
            }
        }
        ReportField(stringResource(R.string.sp_role_note), note)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { scope.launch { checkRoleEditorAreas(token, cur, check, err) } }) { Text("Check role") }
            Button(enabled = name.value.isNotBlank(), onClick = {
                err.value = null
                scope.launch {
                    saveBizRole(editing.value, name, cur, note, token,
                        { name.value = ""; cur.value = emptyMap(); note.value = ""; check.value = ""; editing.value = null; reload.intValue++ }, err)
                }
            }) { Text("Save role") }
        }
        if (check.value.isNotBlank()) Text(check.value)
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        roles.forEach { r ->
            val areas = r.getAsJsonObject("areas")?.entrySet().orEmpty().filter { it.value.asString != "none" }
            Row {
                Text("${r.get("name")?.asString} · " + areas.joinToString(", ") { "${it.key} ${it.value.asString}" }.ifBlank { "no areas" }, Modifier.weight(1f))
                TextButton(onClick = {
                    editing.value = r.ws("name"); name.value = r.ws("name"); note.value = r.ws("note")
                    cur.value = r.getAsJsonObject("areas")?.entrySet().orEmpty().associate { it.key to it.value.asString }
                }) { Text(stringResource(R.string.sp_edit)) }
                TextButton(onClick = { act { deleteStaffRole(token, r.get("name").asString) } }) { Text("Delete role") }
            }
        }
        ReportField("Staff e-mail", newEmail)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            roles.forEach { r ->
                val n = r.get("name").asString
                FilterChip(selected = n in newEmailRoles.value, onClick = {
                    newEmailRoles.value = if (n in newEmailRoles.value) newEmailRoles.value - n else newEmailRoles.value + n
                }, label = { Text(n) })
            }
        }
        Button(enabled = newEmail.value.isNotBlank(), onClick = { act { addStaffEmail(token, newEmail, newEmailRoles) } }) { Text("Add e-mail") }
        emails.forEach { e ->
            val email = e.get("email").asString
            val has = e.getAsJsonArray("role")?.map { it.asString }.orEmpty().toSet()
            Row {
                Text("$email · " + has.joinToString(", ").ifBlank { "no role" }, Modifier.weight(1f))
                TextButton(onClick = { act { deleteStaffEmail(token, email) } }) { Text("Remove e-mail") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                roles.forEach { r ->
                    val n = r.get("name").asString
                    // A role given or taken away saves the e-mail's roles again; the last one taken away drops the e-mail.
                    FilterChip(selected = n in has, onClick = {
                        val now = if (n in has) has - n else has + n
                        act { if (now.isEmpty()) deleteStaffEmailPermission(token, email) else addStaffEmailPermission(token, mutableStateOf(email), mutableStateOf(now)) }
                    }, label = { Text(n) })
                }
            }
        }
    }
}
