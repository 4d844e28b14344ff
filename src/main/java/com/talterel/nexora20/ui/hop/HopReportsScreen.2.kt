package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import java.text.NumberFormat

// This part of HopReportsScreen.kt holds the LabelValue composable, which draws one
// label and its value, styled by the kind of row. It uses these members declared in other parts:
//   private fun label(k: String): String
//   private fun isLongText(v: JsonElement): Boolean
//   private fun fmt(k: String, v: JsonElement, inr: NumberFormat): String
@Composable
private fun LabelValue(
    k: String, v: JsonElement, inr: NumberFormat,
    strong: Boolean = false, small: Boolean = false
) {
    val style = if (small) MaterialTheme.typography.bodySmall
                else MaterialTheme.typography.bodyMedium
    // Special-case warning rows: show in an amber tone
    when (k) {
        "warning" -> {
            // Warning and note rows always use bodySmall whatever `small` says, and v.asString
            // throws for JSON null or objects, so their values must be primitives.
            Text(
                "\u26a0 ${v.asString}",
                color = androidx.compose.ui.graphics.Color(0xFFB45309),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            // Returning here skips the label and the generic layouts; keys match exactly and are
            // case-sensitive.
            return
        }
        "hint", "note", "notes" -> {
            Text(
                "\u2139\ufe0f ${v.asString}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            return
        }
    }
    if (isLongText(v)) {
        // Stacked layout for long/multi-line text
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(label(k),
                 color = if (small) MaterialTheme.colorScheme.onSurface.copy(alpha = .65f)
                         else androidx.compose.ui.graphics.Color.Unspecified,
                 style = style)
            // Stacked rows show the raw string and never pass through fmt, so no currency or other
            // formatting applies.
            Text(v.asString,
                 fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
                 style = style)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all spare width, pushing the value to the right edge at
            // its natural width.
            Text(label(k),
                 modifier = Modifier.weight(1f).padding(end = 8.dp),
                 color = if (small) MaterialTheme.colorScheme.onSurface.copy(alpha = .65f)
                         else androidx.compose.ui.graphics.Color.Unspecified,
                 style = style,
                 fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
            Text(fmt(k, v, inr),
                 fontWeight = when {
                     // When both flags are set, strong wins and the value is bold.
                     strong -> FontWeight.Bold
                     small  -> FontWeight.Medium
                     else   -> FontWeight.Normal
                 },
                 style = style,
                 color = when {
                     // Only a JSON boolean false turns red; a string "false", a number or null
                     // keeps the default color.
                     k == "balanced" -> {
                         // An unbalanced result is shown in red
                         val failed = v.isJsonPrimitive && v.asJsonPrimitive.isBoolean && !v.asBoolean
                         if (failed) androidx.compose.ui.graphics.Color(0xFFDC2626)
                         else androidx.compose.ui.graphics.Color.Unspecified
                     }
                     else -> androidx.compose.ui.graphics.Color.Unspecified
                 })
        }
    }
}
