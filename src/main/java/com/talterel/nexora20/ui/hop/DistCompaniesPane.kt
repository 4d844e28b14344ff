package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

// Distributor: the companies bought from (the firm's vendors) and each one's terms.

/** Companies & terms: add a company, and set a company's payment terms, credit and lead days. */
@Composable
internal fun DistCompaniesPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val companies by vm.hopVendors.collectAsState()
    val contacts = remember { mutableStateListOf<Map<String, String>>() }
    val form = List(10) { remember { mutableStateOf("") } }
    val (name, gst, address, state, city) = form.take(5)
    val (contact, designation, pincode, mobile, email) = form.drop(5)
    val terms = List(4) { remember { mutableStateOf("") } }
    val editing = remember { mutableStateOf<Long?>(null) }
    val saved = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.fetchHopVendors(false) }
    LaunchedEffect(editing.value) {
        saved.value = null
        val id = editing.value ?: return@LaunchedEffect
        saved.value = runCatching { HopJsonApi.get(token, "/api/v1/hop/vendors/$id").asJsonObject }.getOrNull()
        saved.value?.let { v -> listOf("payment_terms", "credit_days", "lead_time_days", "terms_note").forEachIndexed { n, k -> terms[n].value = s(v, k).orEmpty() } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Add a company", fontWeight = FontWeight.Bold)
        Field("Company name", name)
        Field("GSTIN", gst)
        Field("Address", address)
        Field("State", state)
        Field("City", city)
        Field("Pincode", pincode)
        Field("Contact person", contact)
        Field(stringResource(R.string.emp_designation), designation)
        Field("Mobile", mobile)
        Field(stringResource(R.string.my_email_title), email)
        CompanyContacts(contacts)
        Button(enabled = name.value.isNotBlank() && !busy.value, onClick = {
            busy.value = true
            scope.launch {
                addCompany(token, contacts, name, gst, address, state, city, contact, designation, pincode, mobile, email,
                    onAdded = { form.forEach { it.value = "" }; contacts.clear(); err.value = null; vm.fetchHopVendors(false) }, err, busy)
            }
        }) { Text("Add company") }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        companies.forEach { c ->
            Text(c.company.orEmpty(), fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clickable {
                // Tapped again while open, the company keeps the terms loaded and typed for it.
                if (editing.value == c.id) return@clickable
                editing.value = c.id
                terms.forEach { it.value = "" }
                terms[1].value = c.creditDays?.toString().orEmpty()
            })
            Text(listOfNotNull(c.city, c.creditDays?.let { "credit $it days" }).joinToString(" · ").ifBlank { "Tap to set the terms" },
                style = MaterialTheme.typography.bodySmall)
            if (editing.value == c.id && c.id != null) {
                Field("Payment terms", terms[0])
                Field("Credit days", terms[1])
                Field("Lead time (days)", terms[2])
                Field("Terms note", terms[3])
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch {
                        saveCompanyTerms(token, JsonObject().apply { addProperty("id", c.id) }, terms[0], terms[1], terms[2], terms[3],
                            onDone = { editing.value = null; err.value = null; vm.fetchHopVendors(false) }, err, busy)
                    }
                }) { Text("Save terms") }
                DistCompanyEdit(token, c.id.toInt(), saved.value, onSaved = { editing.value = null; err.value = null; vm.fetchHopVendors(false) }, err, busy)
            }
        }
    }
}

/** The company's fields the edit form offers, by key, with their labels. */
private val EDIT_FIELDS = listOf("company" to "Name", "gst_no" to "GST number", "address" to "Address", "state" to "State",
    "city" to "Town", "pincode" to "Pincode", "contact_person" to "Contact person", "contact_designation" to "Designation",
    "mobile" to "Phone", "email" to "Email")

/** A contact's fields, by key, with their labels. */
private val CONTACT_KEYS = listOf("name" to "Contact name", "designation" to "Contact designation", "mobile" to "Contact mobile")

/** A company's other contacts: each listed with Remove, and one more added from its fields. */
@Composable
private fun CompanyContacts(contacts: SnapshotStateList<Map<String, String>>) {
    val typed = remember { mutableStateMapOf<String, String>() }
    contacts.toList().forEach { ct ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(CONTACT_KEYS.mapNotNull { (k, _) -> ct[k]?.ifBlank { null } }.joinToString(" · "), modifier = Modifier.weight(1f))
            TextButton({ contacts.remove(ct) }) { Text("Remove") }
        }
    }
    CONTACT_KEYS.forEach { (k, l) ->
        OutlinedTextField(typed[k].orEmpty(), { typed[k] = it }, label = { Text(l) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    OutlinedButton(enabled = typed["name"].orEmpty().isNotBlank(), onClick = {
        contacts.add(CONTACT_KEYS.associate { (k, _) -> k to typed[k].orEmpty().trim() })
        typed.clear()
    }) { Text("Add contact") }
}

/** A company's details edited and saved, and its schemes kept: each saved, opened to edit, or deleted. */
@Composable
private fun DistCompanyEdit(token: String, vid: Int, saved: JsonObject?, onSaved: () -> Unit,
                            err: MutableState<String?>, busy: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val f = remember(vid) { mutableStateMapOf<String, String>() }
    val contacts = remember(vid) { mutableStateListOf<Map<String, String>>() }
    LaunchedEffect(saved) {
        val v = saved ?: return@LaunchedEffect
        EDIT_FIELDS.forEach { (k, _) -> f[k] = s(v, k).orEmpty() }
        contacts.clear()
        arr(v, "contacts").forEach { o -> contacts.add(CONTACT_KEYS.associate { (k, _) -> k to s(o, k).orEmpty() }) }
    }
    val schemes = remember(vid) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val scheme = List(4) { remember(vid) { mutableStateOf("") } }
    val schemeId = remember(vid) { mutableStateOf<Int?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val arts = remember(vid) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val ticked = remember(vid) { mutableStateListOf<Int>() }
    val done = remember(vid) { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    val readNote = remember { mutableStateOf<String?>(null) }
    val drafts = remember(vid) { mutableStateListOf<JsonObject>() }
    val letterPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { distSchemesPickerLoad(ctx, uri, scope, reading, readNote, token, drafts) }
    }
    LaunchedEffect(vid, reload.intValue) {
        schemes.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/companies/$vid/schemes").asJsonObject, "schemes") }
            .getOrDefault(schemes.value)
        arts.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/articles").asJsonObject, "articles").filter { s(it, "vendor_id") == vid.toString() } }
            .getOrDefault(arts.value)
    }
    Text("Company details", fontWeight = FontWeight.Bold)
    EDIT_FIELDS.forEach { (k, l) ->
        OutlinedTextField(f[k].orEmpty(), { f[k] = it }, label = { Text(l) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    CompanyContacts(contacts)
    Button(enabled = !busy.value && f.values.any { it.isNotBlank() }, onClick = {
        busy.value = true
        scope.launch { saveDistEditCompany(token, vid, mutableStateMapOf<String, String>().apply { putAll(f.filterValues { it.isNotBlank() }) }, contacts, onSaved, err, busy) }
    }) { Text("Save company") }
    Text("Prices from the company's terms (Terms & margins)", fontWeight = FontWeight.Bold)
    arts.value.forEach { a ->
        val id = i(a, "id")
        Row(Modifier.fillMaxWidth().toggleable(id in ticked) { if (it) ticked.add(id) else ticked.remove(id) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(id in ticked, null)
            Text(listOf("mrp" to "MRP", "selling_price" to "PTR", "purchase_price" to "DP")
                .joinToString(" · ", "${s(a, "name").orEmpty()} · ") { (k, l) -> "$l " + (dn(a, k)?.let { "%.0f".format(it) } ?: "—") })
        }
    }
    done.value?.let { Text(it) }
    Button(enabled = !busy.value && ticked.isNotEmpty(), onClick = {
        busy.value = true
        scope.launch { applyDistPrices(token, JsonObject().apply { addProperty("id", vid) }, ticked, done, reload, err, busy) }
    }) { Text("Apply prices (${ticked.size})") }
    Text("Schemes", fontWeight = FontWeight.Bold)
    OutlinedButton(enabled = !reading.value, onClick = { letterPick.launch("*/*") }) { Text("Read scheme letter") }
    readNote.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    drafts.toList().forEach { dr ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${s(dr, "name").orEmpty()} · ${s(dr, "discount_pct") ?: "0"}% · ${s(dr, "valid_from").orEmpty()} to ${s(dr, "valid_to").orEmpty()}",
                modifier = Modifier.weight(1f))
            TextButton({
                schemeId.value = null
                listOf("name", "discount_pct", "valid_from", "valid_to").forEachIndexed { n, k -> scheme[n].value = s(dr, k).orEmpty() }
                drafts.remove(dr)
            }) { Text("Use") }
        }
    }
    schemes.value.forEach { sc ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${s(sc, "name").orEmpty()} · ${s(sc, "discount_pct") ?: "0"}% · ${s(sc, "valid_from").orEmpty()} to ${s(sc, "valid_to").orEmpty()}",
                modifier = Modifier.weight(1f).clickable {
                    schemeId.value = i(sc, "id")
                    listOf("name", "discount_pct", "valid_from", "valid_to").forEachIndexed { n, k -> scheme[n].value = s(sc, k).orEmpty() }
                })
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { schemeEditDialogDelete(token, i(sc, "id"), onDeleted = { reload.intValue++ }, err, busy) }
            }) { Text("Delete scheme") }
        }
    }
    Field("Scheme name", scheme[0])
    Field("Scheme discount %", scheme[1])
    Field("Valid from", scheme[2])
    Field("Valid to", scheme[3])
    Button(enabled = !busy.value, onClick = {
        busy.value = true
        val body = mapOf("id" to schemeId.value, "name" to scheme[0].value.trim(), "discount_pct" to scheme[1].value.toDoubleOrNull(),
            "valid_from" to scheme[2].value.trim(), "valid_to" to scheme[3].value.trim())
        scope.launch {
            schemeEditDialogSave(token, vid, body, onSaved = { schemeId.value = null; scheme.forEach { it.value = "" }; reload.intValue++ }, err, busy)
        }
    }) { Text(if (schemeId.value == null) "Add scheme" else "Save scheme") }
}
