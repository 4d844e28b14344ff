package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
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
    val month = remember { YearMonth.now() }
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
    val changed: () -> Unit = { reload.value++ }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/staff").asJsonObject.wlist("staff") }
            .onSuccess { staff.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/dues?month=$month").asJsonObject.wlist("dues") }
            .onSuccess { dues.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/runs?month=$month").asJsonObject.wlist("runs") }
            .onSuccess { runs.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/advances").asJsonObject.wlist("advances") }
            .onSuccess { advances.value = it }.onFailure { err.value = it.message }
    }
    fun text(v: String) = mutableStateOf(v)
    fun flag(v: Boolean): MutableState<Boolean> = mutableStateOf(v)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { inviting.value = true }) { Text("Invite to the app") }
        // The codes load again once the invite dialog closes, a new code among them.
        androidx.compose.runtime.key(inviting.value) { HopInviteCodes(onAdd = { inviting.value = true }) }
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Staff name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(desig.value, { desig.value = it }, label = { Text("Designation") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(salary.value, { salary.value = it }, label = { Text("Monthly salary") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row { Checkbox(pfOn.value, { pfOn.value = it }); Text("PF") }
        Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveStaff(name, desig, phone, text("monthly"), salary, text(LocalDate.now().toString()), text(""),
                    mutableStateOf<Long?>(null), flag(true), pfOn, flag(false), flag(false), text(""), text(""), text(""),
                    text(""), text(""), text(""), text(""), text(""), flag(false), text(""), null, token,
                    { name.value = ""; desig.value = ""; salary.value = ""; reload.value++ }, err, busy)
            }
        }) { Text("Save staff") }
        OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Mobile") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedButton(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveEmployee(null, name, phone, desig, text(""), false, true, token, ctx,
                    { name.value = ""; desig.value = ""; phone.value = ""; reload.value++ }, err) { busy.value = it }
            }
        }) { Text("Add employee") }
        err.value?.let { Text(it, color = WK_RED) }
        made.value?.let { Text("Login code for ${it.ws("name")}: ${it.ws("code")}") }
        HopTeamTree(staff.value)
        staff.value.forEach { s ->
            HorizontalDivider()
            Text("${s.ws("name")} · ${s.ws("designation")} · ${wkInr(s.wd("salary"))} / month")
            Row {
                TextButton(onClick = { payRow.value = s; presentDays.value = "" }) { Text("Pay") }
                TextButton(onClick = { who.value = s.wl("id"); giving.value = true }) { Text("Advance") }
                TextButton(onClick = {
                    scope.launch { inviteEmployee(true, text("staff"), mutableStateOf(emptySet()), mutableStateOf(null), s, token, ctx, { changed() }, made, err) }
                }) { Text("Make login code") }
                TextButton(onClick = { docsOf.value = if (docsOf.value == s.wl("id")) null else s.wl("id") }) { Text("Documents") }
            }
            if (payRow.value === s) {
                OutlinedTextField(presentDays.value, { presentDays.value = it }, label = { Text("Present days") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(bonus.value, { bonus.value = it }, label = { Text("Bonus") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(deductions.value, { deductions.value = it }, label = { Text("Deductions") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(recover.value, { recover.value = it }, label = { Text("Recover from advance") }, singleLine = true, modifier = Modifier.fillMaxWidth())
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
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { createSalaryAdvance(token, who, amount, mode, account, note, { amount.value = ""; note.value = ""; changed() }, giving, err, busy) }
                }) { Text("Give advance") }
            }
            if (docsOf.value == s.wl("id")) HopStaffDocsSection(s.wl("id") ?: 0L)
        }
        HorizontalDivider()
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
