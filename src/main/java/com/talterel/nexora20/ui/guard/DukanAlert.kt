package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Confirmations and note prompts that click handlers ask for; [Host], placed in the screen, shows
 * the pending one. Confirming closes it and runs the callback (with the trimmed note).
 */
internal object DukanAlert {
    private class Ask(
        val title: String, val message: String, val requireNote: Boolean, val confirmText: String,
        val onConfirm: (String) -> Unit,
    )

    private val pending = mutableStateOf<Ask?>(null)

    fun prompt(title: String, message: String, requireNote: Boolean, confirmText: String, onConfirm: (String) -> Unit) {
        pending.value = Ask(title, message, requireNote, confirmText, onConfirm)
    }

    fun confirm(title: String, message: String, confirmText: String, onConfirm: () -> Unit) {
        pending.value = Ask(title, message, false, confirmText) { onConfirm() }
    }

    @Composable
    fun Host() {
        val ask = pending.value ?: return
        var note by remember(ask) { mutableStateOf("") }
        // A required note needs at least 10 characters, as the prompt asks.
        val ok = !ask.requireNote || note.trim().length >= 10
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(ask.title) },
            text = {
                Column {
                    Text(ask.message)
                    if (ask.requireNote) OutlinedTextField(value = note, onValueChange = { note = it })
                }
            },
            confirmButton = {
                TextButton(enabled = ok, onClick = { pending.value = null; ask.onConfirm(note.trim()) }) { Text(ask.confirmText) }
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Cancel") } },
        )
    }
}
