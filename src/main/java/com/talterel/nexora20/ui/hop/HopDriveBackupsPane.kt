package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

// The firm's backups on the server: back up now, save one to Downloads, or restore one as a new
// firm. A plain page for the drawer key whose full screen (Drive and backups) is not in this build.

/** Backups (owner, or staff allowed to back up): each backup with Save and Restore as a new firm. */
@Composable
internal fun HopBackupsPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val backups = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val newOf = remember { mutableStateOf<String?>(null) }
    val firmName = remember { mutableStateOf("") }
    LaunchedEffect(reload.value) {
        runCatching { serverBackupsCall(token, "GET", "/api/v1/hop/backups") }
            .onSuccess { backups.value = arr(it, "backups") }.onFailure { msg.value = it.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!HopPerms.canBackup.value) {
            Text("Only the owner (or staff allowed to) can back up this firm.")
            return@Column
        }
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch { ServerBackupCoroutine(token, msg, reload, busy).run() }
        }) { Text("Back up now") }
        msg.value?.let { Text(it) }
        backups.value.forEach { b ->
            val name = s(b, "name").orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOfNotNull(s(b, "label") ?: name, s(b, "created_at")?.take(10), "${i(b, "records")} records").joinToString(" · "),
                    Modifier.weight(1f))
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { SaveBackupToDownloadsCoroutine(ctx, name, token, msg, busy).run() }
                }) { Text("Save") }
                TextButton(enabled = !busy.value, onClick = { newOf.value = name; firmName.value = "" }) { Text("Restore") }
            }
            if (newOf.value == name) {
                OutlinedTextField(firmName.value, { firmName.value = it }, label = { Text("New firm's name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                Button(enabled = !busy.value && firmName.value.isNotBlank(), onClick = {
                    busy.value = true
                    scope.launch { restoreBackupAsNew(name, firmName, token, msg, busy, newOf) }
                }) { Text("Restore as a new firm") }
            }
        }
    }
}
