package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

// Collects up to three item/quantity rows of a field, skipping rows with a blank item
// or a quantity that is missing, unparsable or not positive.
private fun linesOf(vals: SnapshotStateMap<String, String>, fk: String): List<Map<String, Any>> =
    (0..2).mapNotNull { i ->
        val item = (vals["$fk.item.$i"] ?: "").trim()
        // A missing or unparsable quantity becomes 0.0, so the positive check drops the row; "abc"
        // and "-1" are both skipped.
        val qty = (vals["$fk.qty.$i"] ?: "").trim().toDoubleOrNull() ?: 0.0
        // The quantity is stored as a Double, so "2" becomes 2.0.
        if (item.isNotEmpty() && qty > 0.0) mapOf("item" to item, "qty" to qty) else null
    }

// Title row of the ask window: bold label, note button and close button.
@Composable
private fun askWindowContent(a: JsonObject, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label fill the leftover width, keeping both buttons at the right
        // edge.
        Text(a.ws("label"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        HopNoteMiniButton()
        IconButton(onClose) { Icon(Icons.Filled.Close, "Close") }
    }
}
