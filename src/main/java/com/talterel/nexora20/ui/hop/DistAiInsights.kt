package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * "✨ AI insights" for a distribution screen ([kind], e.g. "price-changes", with the screen's
 * [query] filters): asked for on tap from `/api/v1/hop/dist/ai-insights`, shown as bullet points.
 */
@Composable
fun DistAiInsights(kind: String, query: String = "") {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var points by remember(kind, query) { mutableStateOf<List<String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    Column {
        TextButton(enabled = !busy, onClick = {
            val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@TextButton
            busy = true; err = null
            scope.launch {
                runCatching {
                    val path = "/api/v1/hop/dist/ai-insights?kind=$kind" + if (query.isBlank()) "" else "&$query"
                    HopJsonApi.get(token, path).asJsonObject.get("points")?.asJsonArray?.map { it.asString } ?: emptyList()
                }.onSuccess { points = it }.onFailure { err = it.message }
                busy = false
            }
        }) { Text(if (busy) "AI is reading…" else "✨ AI insights") }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        points?.let { list ->
            if (list.isEmpty()) Text("Nothing stands out.", style = MaterialTheme.typography.bodySmall)
            list.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
