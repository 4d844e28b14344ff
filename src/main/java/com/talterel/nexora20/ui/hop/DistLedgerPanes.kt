package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.screens.CreditNoteApi
import com.talterel.nexora20.ui.screens.DistributorHisaabItemContent
import com.talterel.nexora20.ui.screens.addFromLedgerSave
import com.talterel.nexora20.ui.screens.deleteCreditNote
import com.talterel.nexora20.ui.screens.loadHisaab
import com.talterel.nexora20.ui.screens.openCreditNoteFile
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

// Distributor: the upload of a company's SOs, CIs and credit notes, and the ledger with each
// company (SOs, CIs, payments and credit notes).

/** What a column of an uploaded sheet can hold, as the page names it ("" for a column not read). */
private val BULK_ROLES = linkedMapOf("" to "not read", "ref" to "number", "date" to "date", "amount" to "amount",
    "company" to "company", "reason" to "reason", "season" to "season", "category" to "category", "code" to "article code",
    "item_name" to "article", "qty" to "qty", "rate" to "rate", "tax_pct" to "GST %", "hsn" to "HSN")

private fun rupees(v: Double) = "₹" + NumberFormat.getNumberInstance(Locale("en", "IN")).format(v)

/** Upload SO, CI & notes: a sheet of one kind is read into rows; the ticked rows that can be saved are imported. */
@Composable
internal fun DistBulkImportPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("so") }
    val preview = remember { mutableStateOf<JsonObject?>(null) }
    val checks = remember { mutableStateOf<JsonObject?>(null) }
    val result = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val unticked = remember { mutableStateMapOf<String, Boolean>() }
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    val roles = remember { mutableStateMapOf<String, String>() }
    val lineBusy = remember { mutableStateOf(false) }
    val missing = remember { mutableStateOf<List<JsonObject>?>(null) }
    val off = remember { mutableStateMapOf<Int, Boolean>() }
    val missErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(preview.value) {
        roles.clear()
        preview.value?.let { p -> obj(p, "roles")?.entrySet()?.forEach { (k, v) -> roles[k] = v.asString } }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        busy.value = "Reading…"
        err.value = null
        result.value = null
        unticked.clear()
        scope.launch {
            startBulkUpload(token, bytes, uri.lastPathSegment?.substringAfterLast('/') ?: "upload.csv",
                ctx.contentResolver.getType(uri) ?: "application/octet-stream", kind, preview, checks, err, busy)
            val p = preview.value ?: return@launch
            if (i(p, "files_waiting") > 0) {
                busy.value = "Reading the file…"
                pollBulkAiPreview(i(p, "files_waiting"), token, i(p, "job"), busy, err) { setPreview(preview, checks, it) }
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Upload a sheet of a company's documents", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("so" to "SOs", "ci" to "CIs", "notes" to "Credit notes").forEach { (k, label) ->
                FilterChip(selected = kind.value == k, onClick = { kind.value = k }, label = { Text(label) })
            }
        }
        Text("CSV or Excel with a header row: number, date, amount, and the company (or pick it after reading).",
            style = MaterialTheme.typography.bodySmall)
        Button(enabled = busy.value == null, onClick = { picker.launch("*/*") }) { Text(busy.value ?: "Pick file") }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        result.value?.let { r ->
            Text("Imported ${i(r, "so")} SO · ${i(r, "ci")} CI · ${i(r, "notes")} credit notes · ${i(r, "skipped")} skipped",
                color = MaterialTheme.colorScheme.primary)
        }
        preview.value?.let { p ->
            val job = i(p, "job")
            val rows = arr(p, "rows")
            Text("${s(p, "file").orEmpty()} · ${i(p, "ready")} of ${rows.size} rows can be saved", fontWeight = FontWeight.SemiBold)
            s(p, "company")?.let { Text("Company: $it") }
            if (i(p, "files_waiting") > 0) Text("${i(p, "files_waiting")} file(s) still to read", style = MaterialTheme.typography.bodySmall)
            obj(p, "sheet")?.let { sh ->
                Text("Columns: tap one to change what it holds", style = MaterialTheme.typography.bodySmall)
                arr(sh, "columns").forEach { col ->
                    val k = i(col, "i").toString()
                    TextButton(onClick = { roles[k] = BULK_ROLES.keys.elementAtOrElse(BULK_ROLES.keys.indexOf(roles[k] ?: "") + 1) { "" } }) {
                        Text("${s(col, "header").orEmpty()}: ${BULK_ROLES[roles[k] ?: ""] ?: roles[k]}")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(enabled = busy.value == null, onClick = {
                        busy.value = "Guessing…"
                        scope.launch { fetchBulkAiColumns(token, job, sh, roles, err, busy) }
                    }) { Text("Guess columns") }
                    TextButton(enabled = busy.value == null, onClick = {
                        busy.value = "Saving…"
                        scope.launch { saveBulkRoles(token, job, sh, roles, { setPreview(preview, checks, it) }, err, busy) }
                    }) { Text("Read by these columns") }
                }
            }
            val companies = arr(p, "companies")
            if (companies.isNotEmpty()) Text("The sheet names no company: pick it", style = MaterialTheme.typography.bodySmall)
            companies.forEach { c ->
                TextButton(enabled = busy.value == null, onClick = {
                    busy.value = "Saving…"
                    scope.launch { postCompanyChoice(token, job, c, preview, checks, err, busy) }
                }) { Text(s(c, "company").orEmpty()) }
            }
            rows.forEach { r ->
                val key = s(r, "key") ?: return@forEach
                val problem = s(r, "problem")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = problem == null && unticked[key] != true, enabled = problem == null,
                        onCheckedChange = { unticked[key] = !it })
                    Column {
                        Text("${s(r, "type")} ${s(r, "ref").orEmpty()} · ${s(r, "company_name").orEmpty()} · ₹${s(r, "amount").orEmpty()}")
                        Text(problem ?: s(r, "date").orEmpty(), style = MaterialTheme.typography.bodySmall,
                            color = if (problem != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                        obj(r, "line")?.let { ln ->
                            Text("${s(ln, "code").orEmpty()} ${s(ln, "item_name").orEmpty()} · " +
                                if (s(ln, "article") != null) "in the Article Master" else "not in the Article Master",
                                style = MaterialTheme.typography.bodySmall)
                            if (s(ln, "article") == null) TextButton(enabled = !lineBusy.value, onClick = {
                                lineBusy.value = true
                                scope.launch {
                                    linkLineSend(token, job, ln, {
                                        setPreview(preview, checks, it)
                                        strs(it, "errors").takeIf { e -> e.isNotEmpty() }?.let { e -> err.value = e.joinToString("\n") }
                                    }, err, lineBusy)
                                }
                            }) { Text("Add article") }
                        }
                    }
                }
            }
            val lost = arr(p, "missing_articles")
            if (lost.isNotEmpty()) TextButton(onClick = { off.clear(); missErr.value = null; missing.value = lost }) {
                Text("${lost.size} articles not in the Article Master: add them")
            }
            missing.value?.let { list ->
                AlertDialog(onDismissRequest = { missing.value = null },
                    title = { Text("Add to the Article Master") },
                    text = {
                        Column {
                            list.forEachIndexed { ix, a ->
                                Row(Modifier.toggleable(value = off[ix] != true, onValueChange = { off[ix] = !it }),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(checked = off[ix] != true, onCheckedChange = null)
                                    Text("${s(a, "code").orEmpty()} ${s(a, "name").orEmpty()}")
                                }
                            }
                            missErr.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        }
                    },
                    confirmButton = {
                        TextButton(enabled = !lineBusy.value, onClick = {
                            lineBusy.value = true
                            missErr.value = null
                            scope.launch {
                                missingArticlesSend(list, off, token, job, { setPreview(preview, checks, it) }, { missing.value = null }, missErr, lineBusy)
                            }
                        }) { Text("Add articles") }
                    },
                    dismissButton = { TextButton(onClick = { missing.value = null }) { Text("Cancel") } })
            }
            TextButton(enabled = busy.value == null, onClick = {
                busy.value = "Checking…"
                scope.launch { fetchBulkChecks(token, job, checks, err, busy) }
            }) { Text("Run checks") }
            checks.value?.let { ch ->
                arr(ch, "checks").forEach { Text("⚠ ${s(it, "message").orEmpty()}", color = MaterialTheme.colorScheme.error) }
                Text("${i(ch, "passed")} of ${i(ch, "rows")} rows pass the checks", style = MaterialTheme.typography.bodySmall)
            }
            val n = rows.count { s(it, "problem") == null && unticked[s(it, "key")] != true }
            Button(enabled = busy.value == null && n > 0, onClick = {
                busy.value = "Saving…"
                scope.launch { commitBulkImport(token, job, unticked, checked, result, preview, err, busy) }
            }) { Text("Import $n rows") }
        }
    }
}

/** Company ledger & payments: each company's balance; an open company shows its entries and takes a payment or a credit note. */
@Composable
internal fun DistLedgerPane() {
    val ctx = LocalContext.current
    val tokens = NexoraAppGraph.tokenManager(ctx)
    val scope = rememberCoroutineScope()
    val season = remember { mutableStateOf<String?>(null) }
    val openId = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val reload = { loadHisaab(tokens, scope, error, loading, season, data) }
    LaunchedEffect(season.value) { reload() }
    val companies = data.value?.let { arr(it, "distributors") }.orEmpty()
    val cards = DistributorHisaabItemContent(companies, tokens, scope, season, openId, error, loading, data)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf<String?>(null) + strs(data.value ?: JsonObject(), "seasons")).forEach { x ->
                    FilterChip(selected = season.value == x, onClick = { season.value = x }, label = { Text(x ?: "All seasons") })
                }
            }
            data.value?.let { Text("To pay the companies ${rupees(d(it, "balance"))}", fontWeight = FontWeight.Bold) }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (data.value != null && companies.isEmpty()) Text("No companies yet: add them in Companies & terms.")
        }
        items(companies.size) { n ->
            with(cards) { Content(n) }
            val c = companies[n]
            if (openId.value == d(c, "distributor_id").toLong()) CompanyLedger(c, reload)
        }
    }
}

/** One company's entries (credit notes with their file and delete), and the form adding a payment or a credit note. */
@Composable
private fun CompanyLedger(c: JsonObject, reload: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = d(c, "distributor_id").toLong()
    val name = s(c, "distributor_name").orEmpty()
    val payment = remember { mutableStateOf(true) }
    val amount = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val ref = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val fileToken = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val savedTo = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val buckets = arr(c, "buckets")
    // The picked season and category; the first bucket while none is picked or the pick isn't listed.
    fun keyOf(b: JsonObject) = listOf(s(b, "season"), s(b, "category"))
    val picked = remember(id) { mutableStateOf<List<String?>?>(null) }
    val bucket = buckets.firstOrNull { keyOf(it) == picked.value } ?: buckets.firstOrNull() ?: JsonObject()
    val onAdded = {
        amount.value = ""
        ref.value = ""
        note.value = ""
        fileToken.value = null
        reload()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        saving.value = true
        scope.launch {
            val r = CreditNoteApi.read(ctx, uri)
            fileToken.value = r.fileToken
            r.cnNo?.let { ref.value = it }
            r.cnDate?.let { date.value = it }
            r.amount?.let { amount.value = it.toString() }
            r.reason?.let { note.value = it }
            msg.value = r.message
            saving.value = false
        }
    }
    val check = remember { mutableStateOf<JsonObject?>(null) }
    val checkErr = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val ledgerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@rememberLauncherForActivityResult
        checking.value = true
        checkErr.value = null
        scope.launch { ledgerPick(ctx.contentResolver.getType(uri) ?: "application/octet-stream", token, id, bytes, check, checkErr, checking) }
    }
    Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(enabled = !checking.value, onClick = { ledgerPicker.launch("*/*") }) { Text("Check against $name's ledger") }
        checkErr.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        check.value?.let { r ->
            Text("${i(r, "matched")} of ${i(r, "rows")} entries match", fontWeight = FontWeight.SemiBold)
            arr(r, "differ").forEach { Text("${s(it, "ref")}: theirs ${rupees(d(it, "theirs"))}, yours ${rupees(d(it, "ours"))}") }
            arr(r, "only_theirs").forEach { Text("Only in $name's: ${s(it, "ref")} · ${rupees(d(it, "amount"))}") }
            arr(r, "only_ours").forEach { Text("Only in yours: ${s(it, "type")} ${s(it, "ref").orEmpty()} · ${rupees(d(it, "amount"))}") }
        }
        Text("SO ${rupees(d(c, "so_total"))} · CI ${rupees(d(c, "ci_total"))} · paid ${rupees(d(c, "paid"))} · credit notes ${rupees(d(c, "credit_notes"))}",
            style = MaterialTheme.typography.bodySmall)
        arr(c, "entries").forEach { e ->
            Text("${s(e, "type")} ${s(e, "ref").orEmpty()} · ${s(e, "date").orEmpty()} · ${rupees(d(e, "amount"))}" +
                listOfNotNull(s(e, "season"), s(e, "category")).joinToString("") { " · $it" })
            if (s(e, "type") == "Credit note") Row {
                val cn = d(e, "id").toLong()
                if (e.get("has_file")?.asBoolean == true) TextButton(onClick = { scope.launch { openCreditNoteFile(e, ctx, cn) } }) { Text("Open file") }
                TextButton(onClick = { scope.launch { deleteCreditNote(ctx, cn, reload) } }) { Text("Delete") }
            }
        }
        Text("Add to $name's ledger", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = payment.value, onClick = { payment.value = true }, label = { Text("Payment") })
            FilterChip(selected = !payment.value, onClick = { payment.value = false }, label = { Text("Credit note") })
        }
        if (buckets.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            buckets.forEach { b ->
                FilterChip(selected = keyOf(b) == keyOf(bucket), onClick = { picked.value = keyOf(b) },
                    label = { Text(listOf(s(b, "season"), s(b, "category")).joinToString(" · ") { it ?: "—" }) })
            }
        }
        if (!payment.value) TextButton(enabled = !saving.value, onClick = { picker.launch("*/*") }) {
            Text(if (fileToken.value == null) "Read the credit note file" else "File attached · pick another")
        }
        Field("Amount ₹", amount)
        Field("Date (yyyy-mm-dd)", date)
        if (!payment.value) Field("Credit note no", ref)
        Field(if (payment.value) "Note" else "Reason", note)
        Button(enabled = !saving.value && (amount.value.toDoubleOrNull() ?: 0.0) > 0, onClick = {
            saving.value = true
            msg.value = null
            val value = amount.value.toDouble()
            scope.launch {
                if (payment.value || fileToken.value == null) {
                    addFromLedgerSave(bucket, payment.value, ctx, id, value, JsonObject().apply { addProperty("ref", ref.value.trim()) },
                        { name }, onAdded, date, note, saving, savedTo, msg)
                } else {
                    val e = CreditNoteApi.add(ctx, id, s(bucket, "season").orEmpty(), s(bucket, "category").orEmpty(), value,
                        ref.value.trim(), date.value.trim(), note.value.trim(), fileToken.value)
                    saving.value = false
                    if (e == null) { savedTo.value = name; onAdded() } else msg.value = e
                }
            }
        }) { Text(if (payment.value) "Save payment" else "Save credit note") }
        savedTo.value?.let { Text("Added to $it", color = MaterialTheme.colorScheme.primary) }
        msg.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
