package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.HopBankAccount
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.data.model.HopLoanAccount
import com.talterel.nexora20.ui.hop.HopBankStatementScreen
import com.talterel.nexora20.ui.hop.HopMode
import com.talterel.nexora20.ui.hop.HopReconcileDialog
import com.talterel.nexora20.ui.hop.submitLoanEntry
import com.talterel.nexora20.ui.hop.submitNewLoan
import com.talterel.nexora20.ui.hop.wkInr
import com.talterel.nexora20.ui.util.IfscAutoFill
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.time.LocalDate
import kotlinx.coroutines.launch

// Plain Business pages for the Cash & bank drawer keys: cash and bank accounts with their entries and statement reconcile, loan accounts, fixed assets.

@Composable
private fun MoneyField(label: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** One of [options] (a value, its label) picked into [state], the picked one ticked; the Business forms' choices. */
@Composable
internal fun <T> OneOf(label: String, options: List<Pair<T, String>>, state: MutableState<T>) {
    FlowRow(verticalArrangement = Arrangement.Center) {
        Text(label, Modifier.align(Alignment.CenterVertically))
        options.forEach { (v, l) -> TextButton(onClick = { state.value = v }) { Text((if (state.value == v) "✓ " else "") + l) } }
    }
}

/** Cash and bank accounts with balances; add an account, post a deposit / withdrawal, reconcile a statement. */
@Composable
internal fun HopBankingPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val payload by vm.hopBankAccounts.collectAsState()
    val accounts = payload?.accounts.orEmpty()
    val name = remember { mutableStateOf("") }
    val opening = remember { mutableStateOf("") }
    // The account's details: a new one's, or the picked one's to edit.
    val type = remember { mutableStateOf("bank") }
    val number = remember { mutableStateOf("") }
    val ifsc = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    val branch = remember { mutableStateOf("") }
    val pick = remember { mutableStateOf<Long?>(null) }
    val amount = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    // An entry's day, the account on its other side (none: cash in hand) and notes.
    val entryDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val counter = remember { mutableStateOf<Long?>(null) }
    val entryNotes = remember { mutableStateOf("") }
    val reconcile = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val form = remember { mutableStateOf<String?>(null) }
    val cheques by vm.hopCheques.collectAsState()
    val chequeMsg = remember { mutableStateOf<String?>(null) }
    // The bank statement asked for: no bank yet, the bank it is read into, which bank.
    val ctx = LocalContext.current
    val bankNoBankMsg = remember { mutableStateOf(false) }
    val bankStmtFor = remember { mutableStateOf<HopBankAccount?>(null) }
    val bankPickAccount = remember { mutableStateOf(false) }
    val banks = accounts.filter { it.accountType != "cash" }
    LaunchedEffect(Unit) { vm.fetchHopBankAccounts(false) }
    LaunchedEffect(pick.value) {
        val a = accounts.firstOrNull { it.id == pick.value }
        counter.value = null
        name.value = a?.name.orEmpty(); type.value = a?.accountType ?: "bank"; number.value = a?.accountNumber.orEmpty()
        ifsc.value = a?.ifsc.orEmpty(); bankName.value = a?.bankName.orEmpty(); branch.value = a?.branch.orEmpty()
    }
    LaunchedEffect(HopMode.openBankStatement.value, accounts) {
        autoOpenBankStatement(HopMode.openBankStatement.value, accounts, banks, bankNoBankMsg, bankStmtFor, bankPickAccount)
    }
    bankStmtFor.value?.let { b ->
        HopBankStatementScreen(b.id ?: return@let, b.name.orEmpty()) { bankStmtFor.value = null; vm.fetchHopBankAccounts(false) }
        return
    }
    fun account(call: suspend (String) -> Unit) {
        scope.launch {
            val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
            runCatching { call(tok) }.onSuccess { err.value = null; vm.fetchHopBankAccounts(false) }.onFailure { err.value = it.message }
        }
    }
    fun entry(type: String) {
        val id = pick.value ?: return
        val amt = amount.value.toDoubleOrNull() ?: return
        scope.launch {
            form.value = "entry"
            createBankEntry(vm, HopBankEntryRequest(id, type, amt, entryDate.value.trim().ifBlank { null }, counter.value,
                reference.value.ifBlank { null }, entryNotes.value.trim().ifBlank { null }), busy, err, form)
            if (form.value == null) { amount.value = ""; reference.value = ""; entryNotes.value = "" }
        }
    }
    @Composable
    fun details(saved: HopBankAccount?) {
        OneOf("Type", listOf("bank" to stringResource(R.string.bank_type_bank), "cash" to stringResource(R.string.bank_type_cash)), type)
        if (type.value == "bank") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField(stringResource(R.string.bank_number), number) }
                Box(Modifier.weight(1f)) { MoneyField(stringResource(R.string.bank_ifsc), ifsc) }
            }
            // A new IFSC fills in its bank and branch; the saved one keeps what was saved.
            IfscAutoFill(ifsc.value) { if (!ifsc.value.trim().equals(saved?.ifsc, true)) { bankName.value = it.bankName; branch.value = it.branch } }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField(stringResource(R.string.bank_bank_name), bankName) }
                Box(Modifier.weight(1f)) { MoneyField(stringResource(R.string.bank_branch), branch) }
            }
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Cash available " + wkInr(payload?.cashAvailable ?: 0.0))
        val picked = accounts.firstOrNull { it.id == pick.value }
        if (picked != null) {
            Text("Entry in " + picked.name.orEmpty())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Amount", amount) }
                Box(Modifier.weight(1f)) { MoneyField("Reference", reference) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Date", entryDate) }
                Box(Modifier.weight(1f)) { MoneyField("Notes", entryNotes) }
            }
            OneOf("Counter account", listOf<Pair<Long?, String>>(null to "None") + accounts.filter { it.id != picked.id }.map { it.id to it.name.orEmpty() }, counter)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(enabled = !busy.value, onClick = { entry("deposit") }) { Text("Deposit") }
                Button(enabled = !busy.value, onClick = { entry("withdrawal") }) { Text("Withdraw") }
                TextButton(onClick = { reconcile.value = true }) { Text("Reconcile") }
            }
            Text(stringResource(R.string.bank_edit_account))
            MoneyField("Account name", name)
            details(picked)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(enabled = name.value.isNotBlank(), onClick = { account { patchBankAccount(it, picked, mapOf("name" to name.value.trim(),
                    "account_type" to type.value, "account_number" to number.value.trim(), "ifsc" to ifsc.value.trim().uppercase(),
                    "bank_name" to bankName.value.trim(), "branch" to branch.value.trim())) } }) { Text(stringResource(R.string.bank_save)) }
                TextButton(onClick = { account { deleteBankAccount(it, picked); pick.value = null } }) { Text("Delete account") }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Account name", name) }
                Box(Modifier.weight(1f)) { MoneyField("Opening balance", opening) }
            }
            details(null)
            Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
                scope.launch {
                    form.value = "account"
                    createBankAccount(vm, HopCreateBankAccountRequest(name.value.trim(), type.value, number.value.trim().ifBlank { null },
                        ifsc.value.trim().uppercase().ifBlank { null }, bankName.value.trim().ifBlank { null }, branch.value.trim().ifBlank { null },
                        opening.value.toDoubleOrNull() ?: 0.0), busy, err, form)
                    if (form.value == null) listOf(name, opening, number, ifsc, bankName, branch).forEach { it.value = "" }
                }
            }) { Text("Add account") }
        }
        TextButton(onClick = { HopMode.openBankStatement.value = true }) { Text("Bank statement") }
        if (bankNoBankMsg.value) Text("Add a bank account first: a statement is read into its bank's account.")
        if (bankPickAccount.value) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Which bank?")
            banks.forEach { b -> TextButton(onClick = { bankPickAccount.value = false; bankStmtFor.value = b }) { Text(b.name.orEmpty()) } }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        // Cheques taken or given: an open one is cleared into the picked account, a cleared one can be reopened.
        chequeMsg.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        cheques.forEach { ch ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Cheque ${ch.chequeNo.orEmpty()} · ${ch.partyName.orEmpty()} · ${wkInr(ch.amount ?: 0.0)} · ${ch.status.orEmpty()}", Modifier.weight(1f))
                val chId = ch.id ?: return@Row
                if (ch.status == "open" && picked?.id != null) {
                    TextButton(onClick = { scope.launch { closeCheque(vm, chId, picked.id, chequeMsg) } }) { Text("Clear into ${picked.name.orEmpty()}") }
                } else if (ch.status == "closed") {
                    TextButton(onClick = { scope.launch { reopenCheque(vm, ch, chequeMsg) } }) { Text("Reopen") }
                }
            }
        }
        LazyColumn {
            items(accounts) { a ->
                Text("${a.name} · ${wkInr(a.currentBalance ?: 0.0)}",
                    Modifier.fillMaxWidth().clickable { pick.value = if (pick.value == a.id) null else a.id }.padding(vertical = 8.dp))
            }
        }
    }
    val picked = accounts.firstOrNull { it.id == pick.value }
    if (reconcile.value && picked?.id != null) {
        HopReconcileDialog(picked.id, picked.name.orEmpty()) { reconcile.value = false; vm.fetchHopBankAccounts(false) }
    }
}

/** Loan accounts with what is outstanding; open a new loan, post an EMI, interest or top-up entry to a loan. */
@Composable
internal fun HopLoansPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loans = remember { mutableStateOf<List<HopLoanAccount>>(emptyList()) }
    val today = LocalDate.now().toString()
    val name = remember { mutableStateOf("") }
    val lender = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("term_loan") }
    val principal = remember { mutableStateOf("") }
    val owed = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf("") }
    val emi = remember { mutableStateOf("") }
    val start = remember { mutableStateOf(today) }
    val end = remember { mutableStateOf("") }
    val account = remember { mutableStateOf<Long?>(null) }
    val banks by vm.hopBankAccounts.collectAsState()
    val accountChoice = listOf<Pair<Long?, String>>(null to "None") + banks?.accounts.orEmpty().map { it.id to it.name.orEmpty() }
    // An entry on the tapped loan: its kind (emi, interest, disbursement, top_up ...), amount, day and notes.
    val entryFor = remember { mutableStateOf<HopLoanAccount?>(null) }
    val kind = remember { mutableStateOf("emi") }
    val amount = remember { mutableStateOf("") }
    val day = remember { mutableStateOf(today) }
    val notes = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    suspend fun reload() { runCatching { vm.loadHopLoans() }.onSuccess { loans.value = it }.onFailure { err.value = it.message } }
    LaunchedEffect(Unit) { reload(); vm.fetchHopBankAccounts(false) }
    fun send(call: suspend (String, (Boolean) -> Unit) -> Unit) {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        busy.value = true; err.value = null
        scope.launch {
            call(tok) { busy.value = false; name.value = ""; principal.value = ""; owed.value = ""; amount.value = ""; notes.value = ""; entryFor.value = null }
            reload()
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val on = entryFor.value
        if (on?.id != null) {
            Text("Entry in " + on.name.orEmpty())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Entry type", kind) }
                Box(Modifier.weight(1f)) { MoneyField("Amount", amount) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Date", day) }
                Box(Modifier.weight(1f)) { MoneyField("Notes", notes) }
            }
            OneOf("Bank account", accountChoice, account)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(enabled = !busy.value, onClick = { send { t, done -> submitLoanEntry(t, on.id, amount.value.toDoubleOrNull() ?: 0.0, kind, day, account, notes, done, err, busy) } }) { Text("Save entry") }
                TextButton(onClick = { entryFor.value = null }) { Text("Close") }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Loan name", name) }
                Box(Modifier.weight(1f)) { MoneyField("Lender", lender) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Loan type", type) }
                Box(Modifier.weight(1f)) { MoneyField("Principal", principal) }
                Box(Modifier.weight(1f)) { MoneyField("Owed now", owed) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Interest %", rate) }
                Box(Modifier.weight(1f)) { MoneyField("EMI", emi) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Start date", start) }
                Box(Modifier.weight(1f)) { MoneyField("End date", end) }
            }
            OneOf("Bank account", accountChoice, account)
            Button(enabled = !busy.value, onClick = {
                val o = owed.value.toDoubleOrNull() ?: principal.value.toDoubleOrNull() ?: 0.0
                send { t, done -> submitNewLoan(t, o, name, lender, type, principal, rate, emi, start, end, account, done, err, busy) }
            }) { Text("Add loan") }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        loans.value.forEach { l ->
            Text("${l.name} · ${wkInr(l.outstanding ?: l.openingBalance ?: l.principal ?: 0.0)}",
                Modifier.fillMaxWidth().clickable { entryFor.value = l; account.value = l.linkedBankAccountId }.padding(vertical = 6.dp))
        }
    }
}

/** Fixed assets with their book value; add an asset and run the month's depreciation. */
@Composable
internal fun HopFixedAssetsPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val assets = remember { mutableStateOf<List<HopFixedAsset>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val cost = remember { mutableStateOf("") }
    val life = remember { mutableStateOf("60") }
    val msg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { runCatching { vm.loadHopFixedAssets() }.onSuccess { assets.value = it }.onFailure { msg.value = it.message } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(2f)) { MoneyField("Asset name", name) }
            Box(Modifier.weight(1f)) { MoneyField("Cost", cost) }
            Box(Modifier.weight(1f)) { MoneyField("Life (months)", life) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = {
                scope.launch {
                    runCatching { vm.createHopFixedAsset(name.value.trim(), cost.value.toDoubleOrNull() ?: 0.0, life.value.toIntOrNull() ?: 60); vm.loadHopFixedAssets() }
                        .onSuccess { assets.value = it; name.value = ""; cost.value = "" }.onFailure { msg.value = it.message }
                }
            }) { Text("Add asset") }
            TextButton(onClick = {
                scope.launch {
                    runCatching { val n = vm.runHopDepreciation(); n to vm.loadHopFixedAssets() }
                        .onSuccess { (n, list) -> assets.value = list; msg.value = "Depreciation posted for $n assets" }
                        .onFailure { msg.value = it.message }
                }
            }) { Text("Run depreciation") }
        }
        msg.value?.let { Text(it) }
        LazyColumn {
            items(assets.value) { a ->
                Text("${a.name} · book value ${wkInr(a.bookValue ?: ((a.purchaseCost ?: 0.0) - (a.accumulatedDep ?: 0.0)))}", Modifier.padding(vertical = 6.dp))
            }
        }
    }
}
