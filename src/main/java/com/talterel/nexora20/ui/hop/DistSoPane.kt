package com.talterel.nexora20.ui.hop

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.screens.Field
import com.talterel.nexora20.NexoraAppGraph
import java.time.LocalDate
import kotlinx.coroutines.launch

// Distributor: a company's sales order (SO) is recorded; the server's SO check warns first (a
// number already saved, a date ahead). A plain page for the drawer key whose full screen is not
// in this build.

/** Orders, SO & CI: records a company's SO; warnings show once and a second tap saves anyway. */
@Composable
internal fun DistSoPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val company = remember { mutableStateOf("") }
    val soNo = remember { mutableStateOf("") }
    val soDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val amount = remember { mutableStateOf("") }
    val checks = remember { mutableStateOf<List<String>?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("New SO", fontWeight = FontWeight.Bold)
        Field("Company", company)
        Field("SO number", soNo)
        Field("SO date (yyyy-mm-dd)", soDate)
        Field("SO amount", amount)
        checks.value?.forEach { Text("⚠ $it", color = Color(0xFFB45309)) }
        Button(enabled = busy.value == null && company.value.isNotBlank() && soNo.value.isNotBlank(), onClick = {
            busy.value = "Saving…"
            err.value = null
            val body = mapOf("company" to company.value.trim(), "so_no" to soNo.value.trim(), "so_date" to soDate.value.trim(),
                "amount" to amount.value.toDoubleOrNull())
            scope.launch {
                checkAndSaveSo(checks, token, body, busy, onDone = {
                    saved.value = "SO ${soNo.value.trim()} of ${company.value.trim()} saved"
                    checks.value = null
                    soNo.value = ""
                    amount.value = ""
                }, err)
            }
        }) { Text(busy.value ?: if (checks.value == null) "Save SO" else "Save anyway") }
        saved.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
