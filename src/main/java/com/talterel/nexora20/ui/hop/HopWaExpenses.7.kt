package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
private fun ReminderRow() {
    val ctx = LocalContext.current
    // Read once, on first composition. A change to the stored setting made elsewhere won't show
    // until this row is composed afresh.
    var on by remember { mutableStateOf(WaReminder.isOn(ctx)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Remind me at 9 pm", fontWeight = FontWeight.SemiBold)
            Text("A nightly note to add the day's WhatsApp payments",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall)
        }
        // Local state flips first so the switch redraws at once. The choice is also passed to
        // WaReminder.set.
        Switch(checked = on, onCheckedChange = { on = it; WaReminder.set(ctx, it) })
    }
}

/* ── "Other expenses" sheet — split by category / project, optional memory ── */
@Composable
private fun OtherSheet(
    q: JsonObject, d: JsonObject, data: JsonObject,
    onDone: (Map<String, Any?>) -> Unit, onClose: () -> Unit
) {
    val cat = remember { mutableStateOf(str(d, "category")) }
    // Default the project to the first part's suggestion.
    val proj = remember { mutableStateOf(arr(d, "parts").firstOrNull()?.let { str(it, "project") } ?: "") }
    val said = remember { mutableStateOf("") }
    // Memory is on unless the user turns it off.
    val rememberMe = remember { mutableStateOf(true) }

    // The state holders themselves are passed, not their values, so edits made in the text slot
    // are what the confirm slot reads.
    AlertDialog(
        onDismissRequest = onClose,
        title   = { otherSheetTitle(d) },
        text    = { otherSheetText(d, data, cat, proj, said, rememberMe) },
        confirmButton = { otherSheetConfirm(onDone, cat, proj, said, rememberMe) },
        dismissButton = { otherSheetDismiss(onClose) }
    )
}
