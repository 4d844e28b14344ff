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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopPrintTheme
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
                Switch(HopSettingsSync.on(key), { on ->
                    scope.launch {
                        runCatching { HopJsonApi.put(token, "/api/v1/hop/app-settings", mapOf(key to on)).asJsonObject }
                            .onSuccess { HopSettingsSync.apply(it.getAsJsonObject("values")); err.value = null }
                            .onFailure { err.value = it.message }
                    }
                })
            }
        }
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
