package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.ui.screens.PAY_MODES
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * Staff and salary: the staff list with monthly pay, a new staff record ([saveStaff]) and the
 * team invite ([HopTeamInviteDialog]) that gives a staff member a login, within the seats; the
 * employee record ([saveEmployee]) and its login code ([inviteEmployee]); the month's pay
 * ([submitPayDialog], [deleteSalaryRun]), advances ([createSalaryAdvance], [deleteSalaryAdvance]),
 * statutory dues ([postSalaryDue], [deleteSalaryDue]), insights ([loadDistAiInsights]) and a staff
 * member's documents ([HopStaffDocsSection]); the open and past invite codes ([HopInviteCodes]).
 */
@Composable
fun HopStaffPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val desig = remember { mutableStateOf("") }
    val salary = remember { mutableStateOf("") }
    val inviting = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val staff = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val pfOn = remember { mutableStateOf(false) }
    val monthText = remember { mutableStateOf(YearMonth.now().toString()) }
    val month = runCatching { YearMonth.parse(monthText.value.trim()) }.getOrDefault(YearMonth.now())
    val dues = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val runs = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val advances = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val mode = remember { mutableStateOf("cash") }
    val account = remember { mutableStateOf<Long?>(null) }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val challan = remember { mutableStateOf("") }
    val paying = remember { mutableStateOf<JsonObject?>(null) }
    val undoing = remember { mutableStateOf<Pair<JsonObject, String>?>(null) }
    val undoRun = remember { mutableStateOf<JsonObject?>(null) }
    val payRow = remember { mutableStateOf<JsonObject?>(null) }
    val presentDays = remember { mutableStateOf("") }
    val bonus = remember { mutableStateOf("") }
    val deductions = remember { mutableStateOf("") }
    val recover = remember { mutableStateOf("") }
    val who = remember { mutableStateOf<Long?>(null) }
    val giving = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val points = remember { mutableStateOf<List<String>>(emptyList()) }
    val docsOf = remember { mutableStateOf<Long?>(null) }
    val made = remember { mutableStateOf<JsonObject?>(null) }
    val owner = NexoraAppGraph.tokenManager(ctx).userSession.collectAsState(null).value?.isWorkspaceOwner == true
    val payType = remember { mutableStateOf("monthly") }
    val joined = remember { mutableStateOf(LocalDate.now().toString()) }
    val bank = remember { mutableStateOf("") }
    val login = remember { mutableStateOf<Long?>(null) }
    val active = remember { mutableStateOf(true) }
    val esiOn = remember { mutableStateOf(false) }
    val tdsOn = remember { mutableStateOf(false) }
    val basicPct = remember { mutableStateOf("") }
    val pt = remember { mutableStateOf("") }
    val tdsExtra = remember { mutableStateOf("") }
    val pan = remember { mutableStateOf("") }
    val uan = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val emName = remember { mutableStateOf("") }
    val emPhone = remember { mutableStateOf("") }
    val aadhaar = remember { mutableStateOf("") }
    val ptype = remember { mutableStateOf("") }
    // The staff record whose values the form holds for an edit (null: a new one).
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val accounts = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val roleNames = remember { mutableStateOf<List<String>>(emptyList()) }
    // The person a login code is being made for, with its kind, roles and manager.
    val coding = remember { mutableStateOf<JsonObject?>(null) }
    val kind = remember { mutableStateOf("staff") }
    val roles = remember { mutableStateOf<Set<String>>(emptySet()) }
    val reportsTo = remember { mutableStateOf<Int?>(null) }
    val textsOf = mapOf("name" to name, "designation" to desig, "phone" to phone, "pay_type" to payType, "salary" to salary,
        "joined_on" to joined, "bank_details" to bank, "basic_pct" to basicPct, "pt_amount" to pt, "tds_extra" to tdsExtra,
        "pan" to pan, "uan" to uan, "address" to address, "emergency_name" to emName, "emergency_phone" to emPhone,
        "aadhaar" to aadhaar, "person_type" to ptype)
    val flagsOf = mapOf("active" to active, "pf_on" to pfOn, "esi_on" to esiOn, "tds_on" to tdsOn)
    // Fills the form from a saved record for its edit, or empties it for a new one (null).
    fun load(s: JsonObject?) {
        textsOf.forEach { (k, st) -> st.value = s?.ws(k) ?: "" }
        flagsOf.forEach { (k, st) -> st.value = s?.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: (k == "active") }
        payType.value = payType.value.ifBlank { "monthly" }
        joined.value = joined.value.ifBlank { LocalDate.now().toString() }
        login.value = s?.wl("user_id")
        editing.value = s
    }
    // Opens the login code's form for [s] with its own kind, roles and manager, or closes it.
    fun code(s: JsonObject) {
        coding.value = if (coding.value === s) null else s
        kind.value = s.ws("login_kind").ifBlank { "staff" }
        roles.value = s.strs("roles").toSet()
        reportsTo.value = s.wl("reports_to")?.toInt()
    }
    val changed: () -> Unit = { reload.value++ }
    LaunchedEffect(Unit) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.wlist("accounts") }.onSuccess { accounts.value = it }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/staff-permissions/roles").asJsonObject.wlist("items").map { it.ws("name") } }
            .onSuccess { roleNames.value = it }
    }
    LaunchedEffect(reload.value, month) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/staff").asJsonObject.wlist("staff") }
            .onSuccess { staff.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/dues?month=$month").asJsonObject.wlist("dues") }
            .onSuccess { dues.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/runs?month=$month").asJsonObject.wlist("runs") }
            .onSuccess { runs.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/advances").asJsonObject.wlist("advances") }
            .onSuccess { advances.value = it }.onFailure { err.value = it.message }
    }
    fun flag(v: Boolean): MutableState<Boolean> = mutableStateOf(v)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { inviting.value = true }) { Text("Invite to the app") }
        // The codes load again once the invite dialog closes, a new code among them.
        androidx.compose.runtime.key(inviting.value) { HopInviteCodes(onAdd = { inviting.value = true }) }
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Staff name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(desig.value, { desig.value = it }, label = { Text("Designation") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(salary.value, { salary.value = it }, label = { Text("Monthly salary") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Text(stringResource(R.string.emp_type))
        FlowRow {
            Choice(stringResource(R.string.emp_per_month), payType, "monthly")
            Choice(stringResource(R.string.emp_per_day), payType, "daily")
        }
        Field(stringResource(R.string.emp_joined), joined)
        Field("Bank details", bank)
        FlowRow {
            FilterChip(active.value, { active.value = true }, { Text(stringResource(R.string.emp_active)) })
            FilterChip(!active.value, { active.value = false }, { Text(stringResource(R.string.emp_left)) })
        }
        FlowRow {
            listOf("PF" to pfOn, "ESI" to esiOn, "TDS" to tdsOn).forEach { (l, st) -> FilterChip(st.value, { st.value = !st.value }, { Text(l) }) }
        }
        Field("Basic % of pay", basicPct)
        Field("PT a month", pt)
        Field("TDS extra a month", tdsExtra)
        Field("PAN", pan)
        Field("UAN", uan)
        Field("Address", address)
        Field("Emergency contact name", emName)
        Field("Emergency contact phone", emPhone)
        if (owner) Field("Aadhaar", aadhaar)
        Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveStaff(name, desig, phone, payType, salary, joined, bank, login, active, pfOn, esiOn, tdsOn, basicPct, pt,
                    tdsExtra, pan, uan, address, emName, emPhone, flag(owner), aadhaar, editing.value?.wl("id"), token,
                    { load(null); reload.value++ }, err, busy)
            }
        }) { Text("Save staff") }
        OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Mobile") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow {
            listOf("salary", "commission", "fee", "piece", "none").zip(listOf(R.string.emp_how_salary, R.string.emp_how_commission,
                R.string.emp_how_fee, R.string.emp_how_piece, R.string.emp_how_none)).forEach { (k, l) -> Choice(stringResource(l), ptype, k) }
        }
        OutlinedButton(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveEmployee(editing.value, name, phone, desig, ptype, false, editing.value == null, token, ctx,
                    { load(null); reload.value++ }, err) { busy.value = it }
            }
        }) { Text(if (editing.value == null) "Add employee" else "Save employee") }
        if (editing.value != null) TextButton(onClick = { load(null) }) { Text("Cancel edit") }
        err.value?.let { Text(it, color = WK_RED) }
        made.value?.let { Text("Login code for ${it.ws("name")}: ${it.ws("code")}") }
        HopTeamTree(staff.value)
        staff.value.forEach { s ->
            HorizontalDivider()
            Text("${s.ws("name")} · ${s.ws("designation")} · ${wkInr(s.wd("salary"))} / ${if (s.ws("pay_type") == "daily") "day" else "month"}" +
                (if (s.wb("active") || !s.has("active")) "" else " · " + stringResource(R.string.emp_left)) + " · " + hopSeenNowText(s))
            FlowRow {
                TextButton(onClick = { load(s) }) { Text(stringResource(R.string.emp_edit)) }
                TextButton(onClick = { payRow.value = s; presentDays.value = "" }) { Text("Pay") }
                TextButton(onClick = { who.value = s.wl("id"); giving.value = true }) { Text("Advance") }
                TextButton(onClick = { code(s) }) { Text("Make login code") }
                TextButton(onClick = { docsOf.value = if (docsOf.value == s.wl("id")) null else s.wl("id") }) { Text("Documents") }
            }
            if (coding.value === s) {
                if (owner) {
                    Text(stringResource(R.string.emp_login))
                    FlowRow {
                        Choice(stringResource(R.string.team_type_staff), kind, "staff")
                        Choice(stringResource(R.string.team_type_admin), kind, "admin")
                        Choice(stringResource(R.string.emp_kind_accountant), kind, "accountant")
                        Choice(stringResource(R.string.emp_kind_viewer), kind, "viewer")
                    }
                    if (kind.value == "staff") {
                        Text(stringResource(R.string.emp_roles_pick))
                        FlowRow {
                            roleNames.value.forEach { r ->
                                FilterChip(r in roles.value, { roles.value = if (r in roles.value) roles.value - r else roles.value + r }, { Text(r) })
                            }
                        }
                    }
                    Text(stringResource(R.string.emp_reports))
                    FlowRow {
                        FilterChip(reportsTo.value == null, { reportsTo.value = null }, { Text(stringResource(R.string.emp_reports_none)) })
                        staff.value.filter { it.wl("user_id") != s.wl("user_id") }.forEach { o ->
                            val oid = o.wl("user_id")?.toInt()
                            FilterChip(reportsTo.value == oid, { reportsTo.value = oid }, { Text(o.ws("name")) })
                        }
                    }
                }
                Button(onClick = {
                    scope.launch { inviteEmployee(owner, kind, roles, reportsTo, s, token, ctx, { coding.value = null; changed() }, made, err) }
                }) { Text("Make login code") }
            }
            if (payRow.value === s) {
                OutlinedTextField(presentDays.value, { presentDays.value = it }, label = { Text("Present days") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(bonus.value, { bonus.value = it }, label = { Text("Bonus") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(deductions.value, { deductions.value = it }, label = { Text("Deductions") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(recover.value, { recover.value = it }, label = { Text("Recover from advance") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Field("Paid on", date)
                PaidFrom(mode, account, accounts.value)
                Button(enabled = !busy.value && presentDays.value.toDoubleOrNull() != null, onClick = {
                    busy.value = true; err.value = null
                    scope.launch {
                        submitPayDialog(token, s, month.toString(), presentDays.value.toDouble(), recover.value.toDoubleOrNull() ?: 0.0,
                            bonus, deductions, mode, account, date, { payRow.value = null; changed() }, err, busy)
                    }
                }) { Text("Pay salary") }
            }
            if (giving.value && who.value == s.wl("id")) {
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Advance amount") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                PaidFrom(mode, account, accounts.value)
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { createSalaryAdvance(token, who, amount, mode, account, note, { amount.value = ""; note.value = ""; changed() }, giving, err, busy) }
                }) { Text("Give advance") }
            }
            if (docsOf.value == s.wl("id")) HopStaffDocsSection(s.wl("id") ?: 0L)
        }
        HorizontalDivider()
        Field(stringResource(R.string.emp_pay_month), monthText)
        Text("Paid in $month")
        runs.value.forEach { r ->
            Row {
                Text("${r.ws("name")} · ${r.ws("present_days")} days · net ${wkInr(r.wd("net"))}", Modifier.weight(1f))
                TextButton(onClick = { undoRun.value = r; scope.launch { deleteSalaryRun(token, r.wl("id") ?: 0L, changed, undoRun) } }) { Text("Delete pay") }
            }
        }
        Text("Advances")
        advances.value.forEach { a ->
            Row {
                Text("${a.ws("name")} · advance ${wkInr(a.wd("amount"))} · ${a.ws("note")}", Modifier.weight(1f))
                TextButton(onClick = { scope.launch { deleteSalaryAdvance(token, a, changed) } }) { Text("Delete advance") }
            }
        }
        Text("Dues for $month")
        dues.value.forEach { d ->
            Row {
                Text("${d.ws("label")} · ${wkInr(d.wd("amount"))} · ${if (d.wb("paid")) "paid ${d.ws("challan_ref")}" else "due"}", Modifier.weight(1f))
                if (d.wb("paid")) TextButton(onClick = { undoing.value = d to d.ws("kind"); scope.launch { deleteSalaryDue(token, d, changed, undoing, err) } }) { Text("Undo paid") }
                else TextButton(onClick = { paying.value = d; challan.value = "" }) { Text("Mark paid") }
            }
            if (paying.value === d) {
                OutlinedTextField(challan.value, { challan.value = it }, label = { Text("Challan ref") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Field("Paid on", date)
                PaidFrom(mode, account, accounts.value)
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { postSalaryDue(token, month, d, mode, account, challan, date, changed, paying, err, busy) }
                }) { Text("Save paid") }
            }
        }
        OutlinedButton(enabled = !busy.value, onClick = {
            busy.value = true; err.value = null
            scope.launch { loadDistAiInsights(token, month.toString(), points, err, busy) }
        }) { Text("Salary insights") }
        points.value.forEach { Text("• $it") }
    }
    if (inviting.value) HopTeamInviteDialog(token) { inviting.value = false }
}

/** A chip that sets [state] to [key] when tapped, selected while it holds it. */
@Composable
private fun Choice(label: String, state: MutableState<String>, key: String) {
    FilterChip(state.value == key, { state.value = key }, { Text(label) })
}

/** How a payment goes out: its mode and the bank or cash account it is paid from. */
@Composable
private fun PaidFrom(mode: MutableState<String>, account: MutableState<Long?>, accounts: List<JsonObject>) {
    FlowRow {
        PAY_MODES.forEach { (k, l) -> Choice(l, mode, k) }
    }
    FlowRow {
        accounts.forEach { a ->
            FilterChip(account.value == a.wl("id"), { account.value = if (account.value == a.wl("id")) null else a.wl("id") },
                { Text(a.ws("name").ifBlank { a.ws("account_name") }) })
        }
    }
}
