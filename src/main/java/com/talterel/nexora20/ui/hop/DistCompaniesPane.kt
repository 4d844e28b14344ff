package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch

// Distributor: the companies bought from (the firm's vendors) and each one's terms. A plain page
// for the drawer key whose full screen is not in this build.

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
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.fetchHopVendors(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Add a company", fontWeight = FontWeight.Bold)
        Field("Company name", name)
        Field("GSTIN", gst)
        Field("City", city)
        Field("Mobile", mobile)
        Button(enabled = name.value.isNotBlank() && !busy.value, onClick = {
            busy.value = true
            scope.launch {
                addCompany(token, contacts, name, gst, address, state, city, contact, designation, pincode, mobile, email,
                    onAdded = { form.forEach { it.value = "" }; vm.fetchHopVendors(false) }, err, busy)
            }
        }) { Text("Add company") }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        companies.forEach { c ->
            Text(c.company.orEmpty(), fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clickable {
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
                            onDone = { editing.value = null; vm.fetchHopVendors(false) }, err, busy)
                    }
                }) { Text("Save terms") }
            }
        }
    }
}
