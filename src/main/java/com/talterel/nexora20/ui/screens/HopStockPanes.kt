package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.BomLine
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.currencyDelete
import com.talterel.nexora20.ui.hop.currencyRefresh
import com.talterel.nexora20.ui.hop.saveBomRaw
import com.talterel.nexora20.ui.hop.saveHopCurrency
import com.talterel.nexora20.ui.hop.hopGetJson
import com.talterel.nexora20.ui.hop.loadBomSuggestion
import com.talterel.nexora20.ui.hop.submitMakeForm
import com.talterel.nexora20.ui.hop.undoManufacture
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

// Plain Business pages for the stock drawer keys: item categories and units, reorder, manufacturing with a bill of materials, and currencies.

@Composable
private fun StockField(label: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Items & units: the item categories and units with how many items use each; add one of either. */
@Composable
internal fun HopItemSettingsPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val categories by vm.hopItemCategories.collectAsState()
    val units by vm.hopUnits.collectAsState()
    val catName = remember { mutableStateOf("") }
    val unitName = remember { mutableStateOf("") }
    val formErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.fetchHopItemSettings(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        formErr.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        Text("Categories", fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { StockField("New category", catName) }
            Button(enabled = catName.value.isNotBlank(), onClick = { scope.launch { hopItemCategoryCreate(vm, formErr, catName) } }) { Text("Add category") }
        }
        categories.forEach { Text("${it.name} · ${it.productCount ?: 0} items", Modifier.padding(vertical = 4.dp)) }
        Text("Units", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { StockField("New unit", unitName) }
            Button(enabled = unitName.value.isNotBlank(), onClick = { scope.launch { hopUnitCreate(vm, formErr, unitName) } }) { Text("Add unit") }
        }
        units.forEach { Text("${it.name} · ${it.productCount ?: 0} items", Modifier.padding(vertical = 4.dp)) }
    }
}

/** Reorder stock: the items at or below their reorder level, or short of what sold lately, with how many to order. */
@Composable
internal fun HopReorderPane(vm: AuthViewModel) {
    val data by vm.hopStockReorder.collectAsState()
    val err by vm.hopModuleError.collectAsState()
    LaunchedEffect(Unit) { vm.fetchHopStockReorder(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Sales of the last ${data?.days ?: 30} days", color = Color(0xFF64748B))
        err?.let { Text(it, color = Color(0xFFB91C1C)) }
        val rows = data?.items.orEmpty()
        if (data != null && rows.isEmpty()) Text("Nothing to reorder")
        rows.forEach { r ->
            Column(Modifier.padding(vertical = 6.dp)) {
                Text("${r.name} · order ${hopNum(r.suggestedReorderQty ?: 0.0)}", fontWeight = FontWeight.SemiBold)
                Text("stock ${hopNum(r.stockQty ?: 0.0)} · sold ${hopNum(r.soldLastDays ?: 0.0)} · ${r.hint.orEmpty()}", color = Color(0xFF64748B))
            }
        }
    }
}

/** Manufacturing: the raw materials (bill of materials) of an item with their cost, and a batch made from them. */
@Composable
internal fun HopManufacturePane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val products by vm.hopProducts.collectAsState()
    val inr = remember { NumberFormat.getCurrencyInstance(Locale("en", "IN")) }
    val pick = remember { mutableStateOf<Long?>(null) }
    val lines = remember { mutableStateListOf<BomLine>() }
    val rawName = remember { mutableStateOf("") }
    val rawQty = remember { mutableStateOf("") }
    val makeQty = remember { mutableStateOf("") }
    val note = remember { mutableStateOf<String?>(null) }
    // The AI suggestion running; the item's batches made, reloaded when one is made or undone.
    val suggesting = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val batches = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    LaunchedEffect(Unit) { vm.fetchHopProducts(false) }
    LaunchedEffect(pick.value, reload.value) {
        val id = pick.value ?: return@LaunchedEffect
        runCatching { hopGetJson(token, "/api/v1/hop/manufacture?product_id=$id").getAsJsonArray("items").map { it.asJsonObject } }
            .onSuccess { batches.value = it }
            .onFailure { batches.value = emptyList(); note.value = it.message ?: "Could not load batches" }
        vm.fetchHopProducts(false)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        note.value?.let { Text(it) }
        val item = products.firstOrNull { it.id == pick.value }
        if (item?.id == null) {
            Text("Tap the item you make", color = Color(0xFF64748B))
            products.forEach { p ->
                Text("${p.name} · stock ${hopNum(p.stockQty ?: 0.0)}",
                    Modifier.fillMaxWidth().clickable { pick.value = p.id; lines.clear(); note.value = null }.padding(vertical = 8.dp))
            }
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { pick.value = null }) { Text("←") }
            Text("${item.name} · stock ${hopNum(item.stockQty ?: 0.0)}", fontWeight = FontWeight.Bold)
        }
        Text("Raw materials per piece", fontWeight = FontWeight.SemiBold)
        lines.forEach { l ->
            Text("${l.name} × ${l.qty} · stock ${hopNum(products.firstOrNull { it.id == l.rawProductId }?.stockQty ?: 0.0)}")
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(2f)) { StockField("Raw item", rawName) }
            Box(Modifier.weight(1f)) { StockField("Qty per piece", rawQty) }
        }
        TextButton(onClick = {
            val raw = products.firstOrNull { it.name.equals(rawName.value.trim(), ignoreCase = true) }
            if (raw?.id == null) note.value = "No item named ${rawName.value.trim()} in ${hopItemsName()}"
            else if (rawQty.value.trim().toDoubleOrNull() == null) note.value = "Enter the quantity per piece as a number"
            else { lines.add(BomLine(raw.id, raw.name.orEmpty(), rawQty.value.trim(), "")); rawName.value = ""; rawQty.value = "" }
        }) { Text("Add raw item") }
        TextButton(enabled = !suggesting.value, onClick = {
            suggesting.value = true
            scope.launch { loadBomSuggestion(token, item.id, lines, note, suggesting) }
        }) { Text(if (suggesting.value) "Suggesting…" else "Suggest with AI") }
        Button(enabled = lines.isNotEmpty(), onClick = {
            val raw = JsonArray().apply {
                lines.forEach { l -> add(JsonObject().apply { addProperty("raw_product_id", l.rawProductId); addProperty("qty", l.qty.toDoubleOrNull() ?: 0.0) }) }
            }
            scope.launch { saveBomRaw(token, item.id, raw, { note.value = it }, inr, note) }
        }) { Text("Save raw materials") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { StockField("Qty to make", makeQty) }
            Button(onClick = {
                scope.launch {
                    submitMakeForm(token, {
                        JsonObject().apply { addProperty("product_id", item.id); addProperty("qty", makeQty.value.toDouble()) }
                    }, { note.value = it; makeQty.value = ""; reload.value++ }, inr, note)
                }
            }) { Text("Make") }
        }
        batches.value.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Batch of ${hopNum(b.get("qty").asDouble)} on ${b.get("date")?.asString.orEmpty()}", Modifier.weight(1f))
                TextButton(onClick = { scope.launch { undoManufacture(token, b.get("id").asLong, note, reload, note) } }) { Text("Undo") }
            }
        }
    }
}

/** Multi currency: the rupee rate of each foreign currency the bills use; add, change, delete, refresh. */
@Composable
internal fun HopCurrenciesPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val list = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val reload = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Pair<String, String>?>(null) }
    val code = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf("") }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(tok, "/api/v1/hop/currencies").asJsonObject.getAsJsonArray("currencies").map { it.asJsonObject } }
            .onSuccess { list.value = it; err.value = null }.onFailure { err.value = it.message }
    }
    fun edit(c: String, r: String) { editing.value = c to r; code.value = c; rate.value = r }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Rupees for one unit of each currency", color = Color(0xFF64748B))
        if (editing.value != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.weight(1f)) { StockField("Code", code) }
                Box(Modifier.weight(1f)) { StockField("Rate (₹)", rate) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { scope.launch { saveHopCurrency(tok, code, rate, editing, reload, err) } }) { Text("Save") }
                TextButton(onClick = { editing.value = null }) { Text("Cancel") }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { edit("", "") }) { Text("Add currency") }
                TextButton(enabled = !busy.value, onClick = { busy.value = true; scope.launch { currencyRefresh(tok, ctx, reload, busy) } }) { Text("Refresh rates") }
            }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        list.value.forEach { c ->
            val cc = c.get("code")?.asString.orEmpty()
            val r = c.get("rate")?.asDouble ?: 0.0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("1 $cc = ₹${hopNum(r)}", Modifier.weight(1f).clickable { edit(cc, hopNum(r)) }.padding(vertical = 8.dp))
                TextButton(onClick = { scope.launch { currencyDelete(tok, c, reload, ctx) } }) { Text("Delete") }
            }
        }
    }
}
