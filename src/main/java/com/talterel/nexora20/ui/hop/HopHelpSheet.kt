package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

/** Bottom sheet explaining how to use a screen.
 *  Renders the backend help topic's sections + an optional "✨" AI explanation card. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HopHelpSheet(screenKey: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    var topic by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Reruns only when screenKey changes. With no token the fetch is skipped, so topic stays null
    // and the "no guide" message is shown.
    // Any failure replaces the loading text with the "no guide" message.
    LaunchedEffect(screenKey) {
        if (token == null) { err = "No guide for this screen yet."; return@LaunchedEffect }
        runCatching { HopJsonApi.get(token, "/api/v1/hop/help?screen=$screenKey").asJsonObject }
            .onSuccess { topic = it }
            .onFailure { err = "No guide for this screen yet." }
    }

    // A missing array gives an empty list. Each element is read as a string.
    fun JsonObject.list(k: String): List<String> =
        getAsJsonArray(k)?.map { it.asString } ?: emptyList()

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Local copy so the null check smart-casts; topic is a delegated state property.
            val t = topic
            if (t == null) {
                Text(err ?: "Loading…")
                // Until a topic arrives, only the status text is shown.
                return@Column
            }

            // The topic must carry title and what. The lists and ai are optional.
            Text(t.get("title").asString, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold)
            Text(t.get("what").asString, style = MaterialTheme.typography.bodyMedium)

            // Empty or missing sections are skipped entirely, header included.
            t.list("shows").takeIf { it.isNotEmpty() }?.let { shows ->
                Text("On this screen", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
                shows.forEach { line ->
                    val idx = line.indexOf(" — ")
                    val annotated = buildAnnotatedString {
                        append("• ")
                        // A line with no separator, or one that starts with it, is shown plain
                        // with no bold lead.
                        if (idx > 0) {
                            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(line.substring(0, idx)) }
                            // Skips the three-character separator. For "Total — sum of invoices",
                            // idx is 5, "Total" is bold and the rest starts at index 8.
                            append(" — "); append(line.substring(idx + 3))
                        } else append(line)
                    }
                    Text(annotated, style = MaterialTheme.typography.bodyMedium)
                }
            }

            t.list("steps").takeIf { it.isNotEmpty() }?.let { steps ->
                Text("How to use", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
                steps.forEachIndexed { i, step ->
                    Text("${i + 1}. $step", style = MaterialTheme.typography.bodyMedium)
                }
            }

            t.list("tips").takeIf { it.isNotEmpty() }?.let { tips ->
                Text("Tips", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
                tips.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            }

            // A missing or blank ai value shows no card.
            t.get("ai")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }?.let { ai ->
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)),
                ) {
                    Text("✨ $ai", Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }

            Text(
                "Still stuck? Ask Nexora (the robot button) — e.g. “invoice kaise banau?”",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )

            // Feedback row; choosing to give feedback closes the sheet and opens the feedback screen
            HopHelpFeedbackRow(screenKey) {
                // The sheet closes before the feedback screen is requested.
                onDismiss()
                HopMode.navigate.value = "feedback"
            }

            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }
}
