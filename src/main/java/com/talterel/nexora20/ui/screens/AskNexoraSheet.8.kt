package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R

/** Downloadable files the agent created in-chat (reports) — inline pdf/xlsx/json buttons. */
@Composable
private fun AskReportFileButtons(dl: JsonObject, accent: Color, muted: Color) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Download state and result note are kept per entry.
    val busy = remember { mutableStateOf<String?>(null) }
    // The note survives configuration changes, while the busy flag resets to null.
    val note = rememberSaveable { mutableStateOf<String?>(null) }
    val key = reportFileField(dl, "key")
    val title = reportFileField(dl, "title").ifBlank { key }
    val query = reportFileField(dl, "query")
    // A missing "formats" array falls back to pdf and xlsx, non-string entries are dropped, and an
    // empty array shows no buttons.
    val formats = dl.getAsJsonArray("formats")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
        ?: listOf("pdf", "xlsx")
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // Passing "%s" as the format argument leaves a literal %s in the resolved text, so it can be
    // filled in later outside composition.
    val savedWord = stringResource(R.string.ask_file_saved, "%s")
    Column {
        Text(
            "📄 $title",
            style = MaterialTheme.typography.bodyMedium,
            color = accent,
            fontWeight = FontWeight.SemiBold,
        )
        formats.forEach { f ->
            val label = when (f) {
                "pdf" -> stringResource(R.string.ask_file_pdf)
                "json" -> stringResource(R.string.ask_file_json)
                else -> stringResource(R.string.ask_file_xlsx)
            }
            FlowRow(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { ReportFileFormatRow(token, accent, f, note, scope, context, key, title, query, savedWord, busy, label) }
        }
        note.value?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = muted, modifier = Modifier.padding(top = 4.dp)) }
    }
}

/**
 * A missing, JSON null or non-primitive field yields "", so callers never see null.
 */
private fun reportFileField(dl: JsonObject, k: String): String {
    return dl[k]?.let { if (it.isJsonPrimitive) it.asString else null } ?: ""
}
