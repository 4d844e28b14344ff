package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Import old data (owner only): pick the old books' .xlsx report, see what it holds, then import it. */
@Composable
internal fun HopVyaparImportPane(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val preview by vm.vyaparImportPreview.collectAsState()
    val fileName by vm.vyaparImportFileName.collectAsState()
    val busy by vm.isVyaparImportBusy.collectAsState()
    val busyMessage by vm.vyaparImportBusyMessage.collectAsState()
    val result by vm.vyaparImportApplyResult.collectAsState()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importVyaparReport(ctx, uri)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pick the Excel report (.xlsx) of your old books. Its parties, items and bills are shown before anything is added.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { pick.launch("*/*") }, enabled = !busy) { Text("Pick file") }
            if (fileName != null) OutlinedButton(onClick = { vm.clearVyaparImportPreview() }, enabled = !busy) { Text("Clear") }
        }
        fileName?.let { Text(it) }
        if (busy) Text(busyMessage ?: "Working…")
        preview?.summaryLines.orEmpty().forEach { Text(it) }
        if (preview != null && result == null) Button(onClick = { vm.applyVyaparImport() }, enabled = !busy) { Text("Import") }
        result?.let { r ->
            Text("Imported", color = Color(0xFF15803D))
            r.summaryLines.orEmpty().forEach { Text(it) }
            r.errors.orEmpty().forEach { Text(it, color = Color(0xFFB91C1C)) }
        }
    }
}
