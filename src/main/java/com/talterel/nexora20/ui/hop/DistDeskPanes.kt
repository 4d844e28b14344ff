package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

// Distributor pages: plain pages over their handlers (My brands, Warehouse, Terms & margins, Retailer payments & follow-up, Article Master).

private fun fig(v: Double?) = v?.let { if (it % 1.0 == 0.0) it.toLong().toString() else "%.2f".format(it) } ?: "—"
// A blank number ("" as an article saved with the field empty keeps it) reads as none.
private fun dnum(o: JsonObject, k: String) = runCatching { dn(o, k) }.getOrNull()

@Composable
internal fun DeskColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }

/** My brands: the companies on the firm's register, each switched on or off. */
@Composable
internal fun DistBrandDeskPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(reload.intValue) {
        rows.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/principals").asJsonObject, "principals") }.getOrDefault(rows.value)
    }
    DeskColumn {
        Text("The companies whose brands you carry. Switch a company on to put it on your register.", style = MaterialTheme.typography.bodySmall)
        if (rows.value.isEmpty()) Text("No companies yet: add them in Companies & terms.")
        rows.value.forEach { r ->
            val on = r.get("on")?.asBoolean == true
            Row(Modifier.fillMaxWidth().toggleable(on) { v -> scope.launch { postDistPrincipal(token, i(r, "id").toLong(), v); reload.intValue++ } },
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s(r, "company").orEmpty(), fontWeight = FontWeight.SemiBold)
                    Text(if (on) "On my register" else "Not on my register", style = MaterialTheme.typography.bodySmall)
                }
                Switch(on, null)
            }
        }
    }
}

/** Warehouse: each article's stock in hand, and stock taken in or out by hand. */
@Composable
internal fun DistWarehousePane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val open = remember { mutableStateOf<Int?>(null) }
    val qty = remember { mutableStateOf("") }
    val opening = remember { mutableStateOf(false) }
    val vid = remember { mutableStateOf<Int?>(null) }
    val reason = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(reload.intValue) {
        rows.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/items").asJsonObject, "items") }.getOrDefault(rows.value)
    }
    DeskColumn {
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        rows.value.forEach { card ->
            Text(s(card, "name").orEmpty(), fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clickable {
                open.value = i(card, "id"); qty.value = ""; reason.value = ""; opening.value = false; err.value = null
                vid.value = i(card, "vendor_id").takeIf { it > 0 }
            })
            Text("In hand ${fig(dnum(card, "stock_qty"))} · opening ${fig(dnum(card, "opening_qty"))}", style = MaterialTheme.typography.bodySmall)
            if (open.value == i(card, "id")) {
                Field("Qty", qty)
                Field("Reason", reason)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(opening.value, { opening.value = it })
                    Text("Opening stock")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(1 to "Stock in", -1 to "Stock out").forEach { (sign, label) ->
                        Button(enabled = !busy.value, onClick = {
                            busy.value = true; err.value = null
                            scope.launch {
                                saveHandStock(token, card, sign, qty, opening, vid, reason,
                                    onSaved = { open.value = null; reload.intValue++ }, err, busy)
                            }
                        }) { Text(label) }
                    }
                }
            }
        }
    }
}

/** Terms & margins: a company's terms book, its category defaults and each article's own terms. */
@Composable
internal fun DistTermsBookPane(vm: AuthViewModel) {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val companies by vm.hopVendors.collectAsState()
    val vendorId = remember { mutableStateOf<Int?>(null) }
    val book = remember { mutableStateOf<JsonObject?>(null) }
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val msg = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val askFollowing = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }   // the article whose own terms are typed; null: a category default
    val category = remember { mutableStateOf("") }
    val retailerPct = remember { mutableStateOf("") }
    val myPct = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { vm.fetchHopVendors(false) }
    LaunchedEffect(vendorId.value, reload.intValue) {
        val v = vendorId.value ?: return@LaunchedEffect
        runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/terms-book/$v").asJsonObject }
            .onSuccess { book.value = it }.onFailure { err.value = it.message }
    }
    val onSaved: (JsonObject?) -> Unit = { editing.value = null; retailerPct.value = ""; myPct.value = ""; msg.value = "Saved ✓"; reload.intValue++ }
    fun saveTerms(start: JsonObject?) {
        val v = vendorId.value ?: return
        val e = editing.value
        val body = mapOf("category" to category.value.trim(), "retailer_pct" to retailerPct.value.trim(), "my_pct" to myPct.value.trim())
        busy.value = true; err.value = null
        scope.launch {
            loadFollowingThenSave(start, token, v, category.value.trim(), askFollowing, scope, busy, err, e == null, body,
                e?.let { i(it, "id") } ?: 0, onSaved)
            if (askFollowing.value > 0) busy.value = false
        }
    }
    DeskColumn {
        Text("Company", fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            companies.forEach { c ->
                FilterChip(vendorId.value == c.id?.toInt(), { vendorId.value = c.id?.toInt(); picked.value = emptySet(); msg.value = "" },
                    label = { Text(c.company.orEmpty()) })
            }
        }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (msg.value.isNotBlank()) Text(msg.value)
        val b = book.value?.takeIf { vendorId.value != null && i(it, "vendor_id") == vendorId.value } ?: return@DeskColumn
        Text("Category defaults", fontWeight = FontWeight.Bold)
        arr(b, "defaults").forEach { d ->
            Text("${s(d, "category").orEmpty()}: retailer ${fig(dnum(d, "retailer_pct"))}% · mine ${fig(dnum(d, "my_pct"))}% · ${i(d, "following")} articles follow",
                modifier = Modifier.clickable { editing.value = null; category.value = s(d, "category").orEmpty() })
        }
        Text(editing.value?.let { "Own terms of ${s(it, "name")}" } ?: "A category's default", fontWeight = FontWeight.SemiBold)
        if (editing.value == null) Field("Category", category)
        Field("Retailer margin %", retailerPct)
        Field("My margin %", myPct)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !busy.value, onClick = {
                val e = editing.value
                saveTerms(if (e == null) arr(b, "defaults").firstOrNull { s(it, "category") == category.value.trim() } else null)
            }) { Text("Save terms") }
            editing.value?.let { e ->
                if (e.get("own")?.isJsonObject == true) OutlinedButton(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { saveFollowDefault(token, i(e, "id"), onSaved, err, busy) }
                }) { Text("Follow the default") }
            }
        }
        if (askFollowing.value > 0) {
            Text("${askFollowing.value} articles follow this default. Their terms change too.", color = MaterialTheme.colorScheme.error)
            Row {
                TextButton({ askFollowing.value = 0; saveTerms(null) }) { Text("Save for all") }
                TextButton({ askFollowing.value = 0 }) { Text("Cancel") }
            }
        }
        Text("Articles", fontWeight = FontWeight.Bold)
        arr(b, "articles").forEach { a ->
            val id = i(a, "id")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(id in picked.value, { picked.value = if (it) picked.value + id else picked.value - id })
                Column(Modifier.weight(1f).clickable {
                    editing.value = a; category.value = s(a, "category").orEmpty()
                    retailerPct.value = a.obj("own")?.let { o -> dnum(o, "retailer_pct")?.let(::fig) }.orEmpty()
                    myPct.value = a.obj("own")?.let { o -> dnum(o, "my_pct")?.let(::fig) }.orEmpty()
                }) {
                    Text(s(a, "name").orEmpty(), fontWeight = FontWeight.SemiBold)
                    val t = a.obj("terms")
                    Text("MRP ${fig(dnum(a, "mrp"))} · PTR ${fig(dnum(a, "ptr"))} · ex-mill ${fig(dnum(a, "ex_mill"))} · " +
                        (t?.let { "retailer ${fig(dnum(it, "retailer_pct"))}% · mine ${fig(dnum(it, "my_pct"))}%" } ?: "no terms") +
                        if (a.get("follows_default")?.asBoolean == true) " (default)" else " (own)",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = picked.value.isNotEmpty() && !busy.value, onClick = {
                scope.launch { applyTermsBook(token, b, picked, book, msg, err) }
            }) { Text("Apply terms (${picked.value.size})") }
            OutlinedButton(enabled = picked.value.isNotEmpty() && !busy.value, onClick = {
                busy.value = true
                scope.launch { saveFromSheet(token, i(b, "vendor_id"), picked, onDone = { msg.value = it; reload.intValue++ }, err, busy) }
            }) { Text("Margins from sheet") }
        }
    }
}

/** Retailer payments & follow-up: what each retailer owes, and a follow-up with a promise to pay. */
@Composable
internal fun DistRetailerDuesPane() {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val dues = remember { mutableStateOf<JsonObject?>(null) }
    val open = remember { mutableStateOf<Int?>(null) }
    val mode = remember { mutableStateOf("Call") }
    val note = remember { mutableStateOf("") }
    val promise = remember { mutableStateOf("") }
    val promiseAmount = remember { mutableStateOf("") }
    val details = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(details.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/retailer-dues").asJsonObject }
            .onSuccess { dues.value = it }.onFailure { err.value = it.message }
    }
    DeskColumn {
        val all = dues.value ?: return@DeskColumn
        Text("Retailers owe ₹${fig(dnum(all, "total_due"))}", fontWeight = FontWeight.Bold)
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        arr(all, "retailers").forEach { r ->
            val pid = i(r, "party_id")
            Text(s(r, "name").orEmpty(), fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clickable {
                open.value = pid; details.value = null; err.value = null
            })
            Text(listOfNotNull("owes ₹${fig(dnum(r, "due"))} on ${i(r, "bills")} bills", s(r, "promise_date")?.let { "promised $it" })
                .joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            if (open.value == pid) {
                arr(r, "followups").forEach { f ->
                    Text("${s(f, "mode")}: ${s(f, "note").orEmpty()}" + (s(f, "promise_date")?.let { " · pays ₹${fig(dnum(f, "promise_amount"))} on $it" } ?: ""),
                        style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("Call", "Visit", "WhatsApp").forEach { m -> FilterChip(mode.value == m, { mode.value = m }, label = { Text(m) }) }
                }
                Field("What was said", note)
                Field("Promised date (YYYY-MM-DD)", promise)
                Field("Promised amount", promiseAmount)
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    scope.launch { RetailerFollowupSubmit(token, pid, mode, note, promise, promiseAmount, details, err, busy).submit() }
                }) { Text("Save follow-up") }
            }
        }
    }
}

/** Article Master: the articles, each opened to edit; several picked are deleted or put under a company. */
@Composable
internal fun DistArticlesPane(vm: AuthViewModel) {
    val token = NexoraAppGraph.tokenManager(LocalContext.current).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val companies by vm.hopVendors.collectAsState()
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val summary = remember { mutableStateOf<JsonObject?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val selecting = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val bulkMsg = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val history = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val detailFields = remember { mutableStateMapOf<String, String>() }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val season = remember { mutableStateOf("") }
    val mrp = remember { mutableStateOf("") }
    val dp = remember { mutableStateOf("") }
    val ptr = remember { mutableStateOf("") }
    val gst = remember { mutableStateOf("") }
    val hsn = remember { mutableStateOf("") }
    val barcode = remember { mutableStateOf("") }
    val stock = remember { mutableStateOf("") }
    val vendorId = remember { mutableStateOf<Int?>(null) }
    val ownRule = remember { mutableStateOf<String?>(null) }
    val ownPct = remember { mutableStateOf("") }
    val needCompany = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val findMatches = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val finding = remember { mutableStateOf(false) }
    val photoBusy = remember { mutableStateOf(false) }
    val pendingPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val photoRead = remember { mutableStateOf<JsonObject?>(null) }
    val takenPhoto = remember { mutableStateOf(ByteArray(0)) }
    val takenForm = remember { mutableStateOf(JsonObject()) }
    val sheet = remember { mutableStateOf<JsonObject?>(null) }
    val sheetRows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val pick = remember { mutableStateMapOf<Int, Boolean>() }
    val roles = remember { mutableStateMapOf<String, String>() }
    val fromCompany = remember { mutableStateOf<Int?>(null) }
    val listErr = remember { mutableStateOf<String?>(null) }
    val aiBusy = remember { mutableStateOf(false) }
    val findPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val raw = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        photoBusy.value = true
        scope.launch { findArticlesByPhoto(token, shrinkPickedPhoto(raw), findMatches, bulkMsg, photoBusy); finding.value = true }
    }
    val newPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val raw = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        photoBusy.value = true
        scope.launch { newFromPhoto(token, shrinkPickedPhoto(raw), bulkMsg, editing, pendingPhoto, photoRead, photoBusy) }
    }
    val takePhoto = rememberProductPhotoTaker { jpg ->
        photoBusy.value = true
        scope.launch {
            articleMasterAddDialogTake(token, jpg, takenPhoto, barcode.value, takenForm, bulkMsg, photoBusy)
            if (takenPhoto.value === jpg) { pendingPhoto.value = jpg; editing.value = takenForm.value }
        }
    }
    val listPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { readUriBytes(ctx, it) } ?: return@rememberLauncherForActivityResult
        listErr.value = null
        scope.launch {
            runCatching {
                HopBinApi.upload(token, "/api/v1/hop/dist/price-list/read", bytes, uri.lastPathSegment?.substringAfterLast('/') ?: "prices.csv",
                    ctx.contentResolver.getType(uri) ?: "application/octet-stream")
            }.onSuccess { r ->
                sheetRows.value = arr(r, "rows"); pick.clear(); sheetRows.value.indices.forEach { pick[it] = true }
                roles.clear(); obj(r, "roles")?.entrySet()?.forEach { (k, v) -> roles[k] = v.asString }
                sheet.value = obj(r, "sheet")
            }.onFailure { listErr.value = it.message }
        }
    }
    LaunchedEffect(Unit) { vm.fetchHopVendors(false) }
    LaunchedEffect(reload.intValue) {
        rows.value = runCatching { arr(HopJsonApi.get(token, "/api/v1/hop/dist/articles").asJsonObject, "articles") }.getOrDefault(rows.value)
        summary.value = runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/price-changes?days=30").asJsonObject }.getOrNull()
    }
    LaunchedEffect(editing.value) {
        val e = editing.value ?: return@LaunchedEffect
        listOf(code to "code", name to "name", category to "category", season to "season", hsn to "hsn", barcode to "barcode")
            .forEach { (f, k) -> f.value = s(e, k).orEmpty() }
        listOf(mrp to "mrp", dp to "purchase_price", ptr to "selling_price", gst to "gst_pct", stock to "stock_qty")
            .forEach { (f, k) -> f.value = dnum(e, k)?.let(::fig).orEmpty() }
        vendorId.value = i(e, "vendor_id").takeIf { it > 0 }
        detailFields.clear()
        obj(e, "details")?.entrySet()?.forEach { (k, v) -> if (v.isJsonPrimitive) detailFields[k] = v.asString }
        ownRule.value = s(e, "price_rule")
        ownPct.value = dnum(e, "price_rule_pct")?.let(::fig).orEmpty()
        needCompany.value = false; err.value = null
        history.value = if (i(e, "id") == 0) emptyList() else runCatching {
            arr(HopJsonApi.get(token, "/api/v1/hop/dist/articles/${i(e, "id")}/price-history").asJsonObject, "history")
        }.getOrDefault(emptyList())
    }
    if (finding.value) HopPhotoMatchDialog(findMatches.value, onPick = { m ->
        finding.value = false
        scope.launch { lookupEditingForItem(token, m, editing) }
    }, onClose = { finding.value = false })
    photoRead.value?.let { r ->
        HopPhotoMatchDialog(arr(r, "similar"), title = "Similar articles", newLabel = "New article", onPick = { m ->
            photoRead.value = null; pendingPhoto.value = null
            scope.launch { lookupEditingForItem(token, m, editing) }
        }, onNew = { editing.value = HopPhotoProduct.prefill(r); photoRead.value = null }, onClose = { photoRead.value = null; pendingPhoto.value = null })
    }
    DeskColumn {
        PriceChangesBanner(summary.value)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ editing.value = JsonObject() }) { Text("+ New article") }
            OutlinedButton({ selecting.value = !selecting.value; picked.value = emptySet() }) { Text(if (selecting.value) "Done" else "Select") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !photoBusy.value, onClick = { findPick.launch("image/*") }) { Text("Find by photo") }
            OutlinedButton(enabled = !photoBusy.value, onClick = { newPick.launch("image/*") }) { Text("New from photo") }
        }
        OutlinedButton({ listPick.launch("*/*") }) { Text("Upload price list") }
        listErr.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        sheet.value?.let { sh ->
            Text("Price list: which column holds what", fontWeight = FontWeight.Bold)
            OutlinedButton(enabled = !aiBusy.value, onClick = {
                aiBusy.value = true
                scope.launch { requestPriceListAiColumns(token, sh, roles, listErr, aiBusy) }
            }) { Text("✨ AI columns") }
            arr(sh, "columns").forEach { col ->
                val k = i(col, "i").toString()
                Text("${s(col, "header").orEmpty()} → ${roles[k] ?: "—"}", style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("code", "name", "category", "mrp", "dp", "ptr", "gst", "hsn", "barcode").forEach { r ->
                        FilterChip(roles[k] == r, { if (roles[k] == r) roles.remove(k) else roles[k] = r }, label = { Text(r) })
                    }
                }
            }
            sheetRows.value.forEachIndexed { n, r ->
                Row(Modifier.fillMaxWidth().toggleable(pick[n] == true) { pick[n] = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(pick[n] == true, null)
                    Text(strs(r, "cells").joinToString(" · "))
                }
            }
            Text("New articles are from", style = MaterialTheme.typography.bodySmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                companies.forEach { c -> FilterChip(fromCompany.value == c.id?.toInt(), { fromCompany.value = c.id?.toInt() }, label = { Text(c.company.orEmpty()) }) }
            }
            Button(enabled = !busy.value, onClick = {
                busy.value = true; listErr.value = null
                scope.launch {
                    applyPriceList(token, sheetRows.value, pick, sh, roles, fromCompany, onSaved = { bulkMsg.value = it },
                        onDone = { sheet.value = null; reload.intValue++ }, listErr, busy)
                }
            }) { Text("Apply price list") }
        }
        bulkMsg.value?.let { Text(it) }
        editing.value?.let { e ->
            val id = i(e, "id").takeIf { it > 0 }?.toLong()
            Text(if (id == null) "New article" else "Edit ${s(e, "name")}", fontWeight = FontWeight.Bold)
            PriceHistoryChart(history.value)
            if (id == null) OutlinedButton(enabled = !photoBusy.value, onClick = takePhoto) { Text("📷 Take photo") }
            if (pendingPhoto.value != null) Text("Photo will be saved with the article", style = MaterialTheme.typography.bodySmall)
            listOf("Code" to code, "Name" to name, "Category" to category, "Season" to season, "MRP" to mrp, "DP" to dp, "To retailer" to ptr,
                "GST %" to gst, "HSN" to hsn, "Barcode" to barcode).forEach { (l, f) -> Field(l, f) }
            Field("Stock", stock)
            if (needCompany.value) {
                Text("Which company is this article from?", color = MaterialTheme.colorScheme.error)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    companies.forEach { c -> FilterChip(vendorId.value == c.id?.toInt(), { vendorId.value = c.id?.toInt() }, label = { Text(c.company.orEmpty()) }) }
                }
            }
            listOf("Brand", "Size", "Design", "Colour", "Material").forEach { k ->
                OutlinedTextField(detailFields[k].orEmpty(), { detailFields[k] = it }, label = { Text(k) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            Text("Own price rule", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(null to "None", "up" to "Mark up ↑", "down" to "Mark down ↓").forEach { (r, l) ->
                    FilterChip(ownRule.value == r, { ownRule.value = r }, label = { Text(l) })
                }
            }
            if (ownRule.value != null) Field("Rule %", ownPct)
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null
                    val stockStart = dnum(e, "stock_qty")?.let(::fig).orEmpty()
                    scope.launch {
                        var saved: JsonObject? = null
                        articleDialogBodySave(detailFields, token, id, mrp.value.toDoubleOrNull(), dp.value.toDoubleOrNull(), ptr.value.toDoubleOrNull(),
                            stockStart, code, name, category, season, gst, hsn, barcode, vendorId, ownRule, ownPct, stock,
                            onSaved = { saved = it; bulkMsg.value = "Saved ${s(it, "name")} ✓" }, onDone = { editing.value = null; reload.intValue++ },
                            needCompany, err, busy)
                        val jpg = pendingPhoto.value
                        saved?.let { if (jpg != null) { articleMasterAddDialogUpload(token, i(it, "id").toLong(), jpg); pendingPhoto.value = null } }
                    }
                }) { Text("Save article") }
                TextButton({ editing.value = null; pendingPhoto.value = null }) { Text("Cancel") }
            }
        }
        if (selecting.value && picked.value.isNotEmpty()) {
            Button(enabled = !busy.value, onClick = {
                scope.launch { bulkDeleteArticles(token, picked, bulkMsg, selecting, reload) }
            }) { Text("Delete ${picked.value.size}") }
            Text("Put under a company", style = MaterialTheme.typography.bodySmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                companies.forEach { c ->
                    OutlinedButton({
                        val company = JsonObject().apply { addProperty("id", c.id); addProperty("company", c.company) }
                        scope.launch { assignArticlesToCompany(token, company, picked, bulkMsg, selecting, reload) }
                    }) { Text(c.company.orEmpty()) }
                }
            }
        }
        rows.value.forEach { a ->
            val id = i(a, "id").toLong()
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (selecting.value) Checkbox(id in picked.value, { picked.value = if (it) picked.value + id else picked.value - id })
                Column(Modifier.weight(1f).clickable {
                    if (selecting.value) picked.value = if (id in picked.value) picked.value - id else picked.value + id
                    else scope.launch { lookupEditingForArticle(token, a, editing) }
                }) {
                    Text(s(a, "name").orEmpty(), fontWeight = FontWeight.SemiBold)
                    Text(listOfNotNull(s(a, "company"), s(a, "category"), dnum(a, "mrp")?.let { "MRP ${fig(it)}" },
                        dnum(a, "purchase_price")?.let { "DP ${fig(it)}" }).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    PriceChangeBadge(a.obj("last_change"))
                }
            }
        }
    }
}
