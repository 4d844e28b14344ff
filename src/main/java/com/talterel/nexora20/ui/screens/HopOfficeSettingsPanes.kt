package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

// Plain Business settings pages: the firm profile and the recycle bin.

/** Company profile: the firm's name, GSTIN, address and contacts, as bills print them. */
@Composable
internal fun HopFirmProfilePane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile by vm.hopFirmProfile.collectAsState()
    val name = remember { mutableStateOf("") }
    val gstin = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.fetchHopFirmProfile() }
    LaunchedEffect(profile) {
        profile?.let { p ->
            name.value = p.name.orEmpty(); gstin.value = p.gstin.orEmpty(); address.value = p.address.orEmpty()
            phone.value = p.phone.orEmpty(); email.value = p.email.orEmpty()
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Field("Firm name", name)
        Field("GSTIN", gstin)
        Field("Address", address)
        Field("Phone", phone)
        Field("Email", email)
        Button(onClick = {
            scope.launch {
                runCatching {
                    vm.saveHopFirmProfile(HopFirmProfile(name.value.trim(), gstin.value.trim().ifBlank { null },
                        address.value.trim().ifBlank { null }, phone.value.trim().ifBlank { null }, email.value.trim().ifBlank { null }))
                }.onSuccess { msg.value = "Profile saved"; refreshHopFirmName(ctx) }.onFailure { msg.value = it.message }
            }
        }, enabled = name.value.isNotBlank()) { Text("Save profile") }
        msg.value?.let { Text(it) }
    }
}

/** Recycle bin: deleted bills and items, each with Restore. */
@Composable
internal fun HopRecycleBinPane(vm: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<HopRecycleBinData?>(null) }
    val busy = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { reloadRecycleBin(scope, vm, busy, err, data) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        val d = data.value
        if (d != null && d.docs.isNullOrEmpty() && d.products.isNullOrEmpty()) Text("The recycle bin is empty.")
        d?.docs.orEmpty().forEach { doc ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOfNotNull(doc.txnNumber, doc.partyName, doc.totalAmount?.let { "₹" + hopNum(it) }).joinToString(" · "), Modifier.weight(1f))
                TextButton(enabled = !busy.value && doc.id != null,
                    onClick = { scope.launch { restoreRecycleBinDocs(vm, doc.id!!, busy, err, scope, data) } }) { Text("Restore") }
            }
        }
        d?.products.orEmpty().forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name.orEmpty(), Modifier.weight(1f))
                TextButton(enabled = !busy.value && p.id != null,
                    onClick = { scope.launch { restoreRecycleBinProducts(vm, p.id!!, busy, err, scope, data) } }) { Text("Restore") }
            }
        }
    }
}
