/*
 * Provides small composables and click handlers for the guard inbox that share MutableState
 * holders for the selected tab, the busy flag and the note text. Sending a note sets the busy flag
 * before launching the note task, and the busy label reads that same flag to pick its text.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.screens.parseSimpleMarkdownBold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small Compose content pieces and click helpers of the guard inbox screen.

private fun guardInboxNoop() {}

@Composable
private fun RowScope.guardInboxButtonLabel(label: String) { Text(label) }

/**
 * Argument order is swapped on the way through, since guardInboxSetTab takes the state first and
 * the key second.
 */
private fun guardInboxSelectTab(k: String, tab: MutableState<String>) { guardInboxSetTab(tab, k) }

@Composable
private fun RowScope.guardInboxOutlinedLabel(label: String) { Text(label) }

private fun guardInboxSendNote(
    scope: CoroutineScope,
    noteBusy: MutableState<Boolean>,
    token: String,
    business: String,
    note: MutableState<String>,
) {
    // The busy flag is set synchronously before the coroutine starts, so the label changes at
    // once; the note task receives the same flag.
    guardInboxSetBusy(noteBusy, true)
    scope.launch { guardInboxNoteTask(token, business, note, noteBusy) }
}

@Composable
private fun RowScope.guardInboxBusyLabel(noteBusy: MutableState<Boolean>) {
    Text(if (guardInboxIsBusy(noteBusy)) "✨ Writing today's note…" else "✨ Today's AI note")
}

@Composable
private fun guardInboxNoteContent(n: String) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("✨ Today's note", fontWeight = FontWeight.Bold)
        // The note text goes through parseSimpleMarkdownBold rather than being shown raw.
        Text(
            parseSimpleMarkdownBold(n),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
