package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.HopPrintTheme
import com.talterel.nexora20.ui.hop.HopFormSettingsKeys
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopQaBadge
import com.talterel.nexora20.ui.hop.HopQaSettingsSection
import com.talterel.nexora20.ui.hop.applyLevelDefaults
import androidx.compose.material3.FilterChip
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopSettingsSync
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

// Plain Business settings pages: the app settings, the print theme and the firm's data wipe.

/** The Settings switches that open or close the drawer's document and book pages (see HopPerms). */
private val SETTING_SWITCHES = listOf(
    "doc_estimate_on" to HopDrawerDest.SALE_ESTIMATES.label, "doc_proforma_on" to HopDrawerDest.SALE_PROFORMA.label,
    "doc_orders_on" to "Sale & purchase orders", "doc_challan_on" to HopDrawerDest.SALE_CHALLAN.label,
    "doc_other_income_on" to HopDrawerDest.OTHER_INCOME.label, "doc_fa_on" to HopDrawerDest.FIXED_ASSETS.label,
    "accounting_on" to "Accounting (chart of accounts, statements)", "journal_entries_on" to HopDrawerDest.JOURNAL.label,
)

/** Plain labels of the sale and item form settings (HopFormSettingsKeys); the owner's extra fields are labelled by formLabel. */
private val FORM_LABELS = mapOf(
    "number_style" to "Number style", "cash_sale_default" to "Cash sale by default", "field_txn_transport" to "Transport details",
    "add_time_on_bills" to "Time on bills", "default_due_days" to "Default due days", "tax_inclusive_rates" to "Rates include tax",
    "bill_discount_before_tax" to "Discount before tax", "auto_round_off" to "Round off totals", "show_profit_on_sale" to "Show profit on sale",
    "bill_salespeople_on" to "Salespeople on bills", "what_you_sell" to "What you sell", "items_unit_on" to "Units",
    "default_unit" to "Default unit", "item_category_on" to "Item categories", "party_wise_rate" to "Party-wise rates",
    "field_item_wholesale" to "Wholesale price", "qty_decimals" to "Quantity decimals", "item_wise_tax" to "Item-wise tax",
    "item_wise_discount" to "Item-wise discount", "tax_on_mrp" to "Tax on MRP", "update_sale_price" to "Update sale price from bills",
    "hsn_required" to "HSN required", "item_description_on" to "Item description", "item_description_label" to "Item description label",
    "barcode_scan_on" to "Barcode scan", "direct_barcode_scan" to "Scan straight into a new bill", "field_item_mrp" to "MRP",
    "field_item_serial" to "Serial no.", "label_serial" to "Serial no. label", "field_item_batch" to "Batch", "label_batch" to "Batch label",
    "exp_date_format" to "Expiry date format", "mfg_date_format" to "Manufacture date format", "field_item_model" to "Model",
    "label_model" to "Model label", "field_item_size" to "Size", "label_size" to "Size label",
)

/** A form setting's label: an extra field by its slot ("Bill field 1", "Item field 2 name"), the rest from FORM_LABELS or strings.xml. */
@Composable
private fun formLabel(key: String): String = when {
    key == "prefix_1" -> stringResource(R.string.bill_prefix_title)
    key == "field_txn_po" -> stringResource(R.string.bill_po_number)
    key.startsWith("xf_") || key.startsWith("icf") -> {
        val slot = key.removePrefix("xf_").substringBeforeLast("_")
        val field = when {
            slot == "date" -> "Bill date field"
            slot.startsWith("txn") -> "Bill field " + slot.removePrefix("txn")
            slot.startsWith("firm") -> "Firm field " + slot.removePrefix("firm")
            else -> "Item field " + slot.removePrefix("icf")
        }
        when (val part = key.substringAfterLast("_")) { "on" -> field; "docs" -> "$field documents"; "print" -> "$field on print"; else -> "$field $part" }
    }
    else -> FORM_LABELS[key] ?: key
}

/** A form setting that holds a value (a name, label, prefix, days, format ...) rather than a switch. */
private fun holdsValue(key: String) = key.substringAfterLast("_") in setOf("name", "value", "docs", "label", "format") || key.startsWith("label_") ||
    key in setOf("prefix_1", "number_style", "default_due_days", "what_you_sell", "default_unit", "qty_decimals")

/**
 * One group of form settings: a switch for each on/off key, saved at once, and a text field for each key holding a
 * value, the group's typed values saved together; both applied to the app. The barcode scan reads as on until switched
 * off, every other form switch as off until switched on, as the app reads them.
 */
@Composable
private fun HopFormSettingsGroup(title: String, keys: List<String>, token: String, err: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val typed = remember { mutableStateMapOf<String, String>() }
    fun save(values: Map<String, Any>) = scope.launch {
        if (saveAppSettings(token, values, err)) values.forEach { (k, v) -> if (typed[k] == v) typed.remove(k) }
    }
    Text(title)
    keys.forEach { key ->
        val label = formLabel(key)
        if (holdsValue(key)) OutlinedTextField(typed[key] ?: HopSettingsSync.text(key, ""), { typed[key] = it }, label = { Text(label) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        else Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(if (key == "barcode_scan_on") HopSettingsSync.on(key) else HopSettingsSync.onStrict(key), { on -> save(mapOf(key to on)) },
                Modifier.semantics { contentDescription = label })
        }
    }
    Button(onClick = { save(typed.filterKeys { it in keys }) }, enabled = keys.any { it in typed }) { Text("Save " + title.lowercase()) }
}

/** Saves [values] through hop/app-settings and applies what the server keeps to the app; a failure shows in [err]. */
private suspend fun saveAppSettings(token: String, values: Map<String, Any>, err: MutableState<String?>): Boolean =
    runCatching { HopJsonApi.put(token, "/api/v1/hop/app-settings", values).asJsonObject }
        .onSuccess { HopSettingsSync.apply(it.getAsJsonObject("values")); err.value = null }
        .onFailure { err.value = it.message }.isSuccess

/** The ways of working the firm picks from, each with the level of team rules it brings. */
private val HOW_YOU_WORK = listOf("alone" to "On my own", "team" to "With a small team", "company" to "As a company")

/** Settings (bills, GST, print): each switch is saved at once and applied to the app; how the firm works sets its level. */
@Composable
internal fun HopAppSettingsPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val choice = remember { mutableStateOf<String?>(null) }
    val level = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(Unit) {
        HopSettingsSync.refresh(token)
        HopSettingsSync.values.value?.let { readHowYouWorkRow(choice, level, it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HopQaBadge(HopDrawerDest.APP_SETTINGS.key)
        HopSettingsSync.gstWarning.value?.let { Text(it, color = Color(0xFFB45309)) }
        Text("How you work")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HOW_YOU_WORK.forEach { (k, l) ->
                FilterChip(selected = choice.value == k, onClick = { scope.launch { saveHowYouWork(ctx, k, l, choice, level, err) } }, label = { Text(l) })
            }
        }
        level.value?.let { lvl ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Team rules: $lvl level", Modifier.weight(1f))
                TextButton(onClick = { err.value = null; scope.launch { applyLevelDefaults(token, ctx, lvl, data, err) } }) { Text("Back to the level's rules") }
            }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        SETTING_SWITCHES.forEach { (key, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f))
                Switch(HopSettingsSync.on(key), { on -> scope.launch { saveAppSettings(token, mapOf(key to on), err) } })
            }
        }
        HopFormSettingsGroup(stringResource(R.string.bill_sale_settings), HopFormSettingsKeys.SALE, token, err)
        HopFormSettingsGroup(stringResource(R.string.bill_item_settings), HopFormSettingsKeys.ITEM, token, err)
        HopQaSettingsSection()
    }
}

/** Print theme: the server's presets, each with its accent colour; one of them is in use on bills. */
@Composable
internal fun HopPrintThemePane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val presets = remember { mutableStateOf<List<HopPrintTheme>>(emptyList()) }
    val activeId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { vm.loadHopPrintTheme() }
            .onSuccess { d -> presets.value = d.presets.orEmpty(); activeId.value = d.active?.id }
            .onFailure { err.value = it.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        presets.value.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val rgb = t.accent.orEmpty() + listOf(0, 0, 0)
                Box(Modifier.size(20.dp).background(Color(rgb[0], rgb[1], rgb[2])))
                Text(t.name ?: t.id.orEmpty(), Modifier.weight(1f).padding(start = 12.dp))
                if (t.id == activeId.value) Text("In use")
                else TextButton(enabled = !busy.value && t.id != null,
                    onClick = { scope.launch { applyHopPrintTheme(vm, t.id!!, busy, err, activeId) } }) { Text("Use") }
            }
        }
    }
}

/** Wipe all data (owner only): the login password confirms it; notes stay unless ticked. */
@Composable
internal fun HopWipeDataPane(vm: AuthViewModel) {
    val password = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy by vm.isHopWipeBusy.collectAsState()
    val secs = remember { mutableStateOf(0) }
    LaunchedEffect(busy) { if (busy) { secs.value = 0; runHopWipeCountdown(secs) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Deletes every bill, party, item and entry of this firm. It cannot be undone.")
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Login password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(notes.value, { notes.value = it })
            Text("Delete the notes too")
        }
        Button(onClick = { confirm.value = true }, enabled = password.value.isNotBlank() && !busy) {
            Text(if (busy) "Wiping… ${secs.value}s" else "Wipe this firm's data")
        }
        msg.value?.let { Text(it) }
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Wipe all data?") },
            text = { Text("Everything of this firm is deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    vm.wipeHopBusinessData(password.value, notes.value) { _, m -> msg.value = m }
                }) { Text("Wipe") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
        )
    }
}
