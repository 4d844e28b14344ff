package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.StorageAccountInfo
import com.talterel.nexora20.data.repository.AuthRepository
import kotlinx.coroutines.launch

// The firm's backups on the server: back up now, save one to Downloads, or restore one as a new
// firm.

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
    val replaceOf = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val fileBytes = remember { mutableStateOf<ByteArray?>(null) }
    val preview = remember { mutableStateOf<JsonObject?>(null) }
    val restoredName = remember { mutableStateOf("") }
    val done = remember { mutableStateOf<JsonObject?>(null) }
    val drive = remember { mutableStateOf<StorageAccountInfo?>(null) }
    val driveReload = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload.value) {
        runCatching { serverBackupsCall(token, "GET", "/api/v1/hop/backups") }
            .onSuccess { backups.value = arr(it, "backups") }.onFailure { msg.value = it.message }
    }
    LaunchedEffect(driveReload.intValue) {
        runCatching { AuthRepository(RetrofitClient.apiService).getStorageAccount(token).body()?.data }.onSuccess { drive.value = it }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            busy.value = true; done.value = null
            scope.launch { RestorePreviewCoroutine(ctx, uri, fileBytes, token, preview, restoredName, msg, busy).run() }
        }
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
        TextButton(enabled = !busy.value, onClick = { pickFile.launch(arrayOf("*/*")) }) { Text("Restore from a backup file") }
        msg.value?.let { Text(it) }
        preview.value?.let { p ->
            Text("${s(p, "firm_name").orEmpty().ifBlank { "Backup file" }} · ${i(p, "records")} records in the file")
            OutlinedTextField(restoredName.value, { restoredName.value = it }, label = { Text("Name of the restored firm") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            Button(enabled = !busy.value && restoredName.value.isNotBlank() && fileBytes.value != null, onClick = {
                busy.value = true
                scope.launch { restoreIntoNewFirm(fileBytes.value!!, restoredName, token, done, preview, msg, busy) }
            }) { Text("Restore into a new firm") }
        }
        done.value?.let { Text("Restored as “${s(it, "name")}”") }
        if (drive.value?.connected == true) {
            Text("Google Drive connected")
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { disconnectDrive(token, msg, driveReload, err, busy) }
            }) { Text("Disconnect Google Drive") }
        }
        err.value?.let { Text(it) }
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
                TextButton(enabled = !busy.value, onClick = { replaceOf.value = name; password.value = "" }) { Text("Replace") }
            }
            if (replaceOf.value == name) {
                Text("Replaces this firm's data with this backup. Your data now is kept as a backup first.")
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Login password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                Button(enabled = !busy.value && password.value.isNotBlank(), onClick = {
                    busy.value = true
                    scope.launch { replaceFirmFromBackup(name, password, token, msg, reload, busy, replaceOf) }
                }) { Text("Replace this firm's data") }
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
