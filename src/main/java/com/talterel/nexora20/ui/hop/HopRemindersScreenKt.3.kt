package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Loads the service reminders and lists them per section (overdue, today, soon).
@Composable
private fun ServiceReminders(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter, not its value.
    var reload by remember { mutableStateOf(0) }

    // Runs again whenever reload changes. A failed fetch keeps the last loaded data on screen and
    // only sets err. A successful fetch clears err.
    LaunchedEffect(reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/reminders/service").asJsonObject }
            .onSuccess { data = it; err = null }
            .onFailure { err = it.message }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "Services due for items you sold (AC, RO, generator…). Set \"Service every (days)\" on the item to start.",
            color = scheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall
        )
        msg?.let { Text("✓ $it", color = Color(0xFF16A34A), style = MaterialTheme.typography.bodySmall) }
        err?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }

        val d = data
        // Until the first successful load, the rest of the column is skipped, including the
        // Refresh button. "Loading…" shows only while no error is set.
        if (d == null) {
            if (err == null) Text("Loading…")
            return@Column
        }

        val sections = listOf(
            Triple("overdue", "Service overdue", Color(0xFFDC2626)),
            Triple("today", "Service due today", Color(0xFFD97706)),
            Triple("soon", "Service in ${t(d, "soon_days")} days", Color(0xFF2563EB))
        )
        // The response must carry an array under each of the three keys. The empty-state text
        // shows only when all three are empty.
        val allEmpty = sections.all { (KEY, _, _) -> d.getAsJsonArray(KEY).size() == 0 }
        if (allEmpty) Text("No service due right now.", style = MaterialTheme.typography.bodyMedium)

        sections.forEach { (KEY, label, color) ->
            val items = d.getAsJsonArray(KEY).map { it.asJsonObject }
            // Empty sections get no header.
            if (items.isEmpty()) return@forEach
            Text("$label · ${items.size}", color = color, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            items.forEach { r ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    shadowElevation = 1.dp,
                    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f))
                ) {
                    // The row reports results through msg and err. Its last callback bumps reload
                    // to refetch the list.
                    ServiceReminderRow(r, scheme, ctx, scope, token, { msg = it }, { err = it }) { reload++ }
                }
            }
        }

        // "Refreshed" is set at the click, before the new fetch finishes.
        TextButton(onClick = { reload++; msg = "Refreshed" }) { Text("Refresh") }
    }
}
