package com.talterel.nexora20.ui.hop

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.drawToBitmap
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * Small note button for dialog title rows, where a dialog covers the screen's own note button.
 * It opens a quick form that saves a new note (kept on the phone when offline).
 */
@Composable
fun HopNoteMiniButton() {
    var open by remember { mutableStateOf(false) }
    // The screen behind, taken as the button is tapped, for the note's screenshot.
    val view = LocalView.current
    var shot by remember { mutableStateOf<Bitmap?>(null) }
    IconButton(onClick = { shot = runCatching { view.rootView.drawToBitmap() }.getOrNull(); open = true }) { Icon(Icons.Outlined.EditNote, "Add a note") }
    if (open) HopQuickNoteDialog(shot, onDone = { open = false })
}

@Composable
private fun HopQuickNoteDialog(shot: Bitmap?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val photos = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone() },
        title = { Text("Note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 3)
                shot?.let { HopNoteScreenshotButton(it, photos.value.isNotEmpty()) { jpg -> photos.value = photos.value + jpg } }
                err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && (title.value.isNotBlank() || body.value.isNotBlank()), onClick = {
                val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
                if (token == null) { err.value = "Log in again"; return@TextButton }
                busy.value = true; err.value = null
                val payload = mapOf("title" to title.value.trim(), "body" to body.value.trim())
                scope.launch { saveHopNote(ctx, true, payload, onDone, photos, title, body, busy, token, JsonObject(), err) }
            }) { Text(if (busy.value) "Saving…" else "Save") }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onDone) { Text("Cancel") } },
    )
}
