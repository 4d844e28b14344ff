package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.HopFinancialYear
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun hopFinancialYearClose(
    viewModel: AuthViewModel,
    id: Long,
    busy: MutableState<Boolean>,
    closeId: MutableState<Long?>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    years: MutableState<List<HopFinancialYear>>,
) {
    busy.value = true
    try {
        viewModel.closeHopFinancialYear(id)
        // Cleared only on success, so a failed close keeps the pending id.
        closeId.value = null
        reloadFinancialYears(scope, viewModel, busy, err, years)
    } catch (e: Exception) {
        err.value = e.message
        // On success busy is left to reloadFinancialYears; only failure resets it here.
        busy.value = false
    }
}

/** Financial year: the firm's years, each open one closed after a confirmation. */
@Composable
internal fun HopFinancialYearPane(viewModel: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val years = remember { mutableStateOf<List<HopFinancialYear>>(emptyList()) }
    val busy = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val closeId = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(Unit) { reloadFinancialYears(scope, viewModel, busy, err, years) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        years.value.forEach { y ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${y.label ?: "#${y.id}"} · ${y.status ?: "open"}", Modifier.weight(1f))
                if (y.status != "closed" && y.id != null) {
                    TextButton(enabled = !busy.value, onClick = { err.value = null; closeId.value = y.id }) { Text("Close") }
                }
            }
        }
    }
    closeId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { closeId.value = null },
            title = { Text("Close ${years.value.firstOrNull { it.id == id }?.label ?: "this year"}?") },
            text = { Text(err.value ?: "A closed year cannot be opened again.") },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    scope.launch { hopFinancialYearClose(viewModel, id, busy, closeId, scope, err, years) }
                }) { Text("Close year") }
            },
            dismissButton = { TextButton(onClick = { closeId.value = null }) { Text("Cancel") } },
        )
    }
}
