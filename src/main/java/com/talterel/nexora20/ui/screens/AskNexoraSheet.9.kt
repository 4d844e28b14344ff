package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import java.io.IOException
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.AskReportFileButtons(
    key: String,
    title: String,
    query: String,
    savedWord: String,
    accent: Color,
) {
    val ctx = LocalContext.current
    // Read once on first composition and kept; a token that appears or changes later is not seen
    // here. A null token disables every button below.
    val token = remember { NexoraAppGraph.tokenManager(ctx).peekAccessToken() }
    val scope = rememberCoroutineScope()
    // null = idle; "dXLSX"/"dPDF" = downloading that format; "sXLSX"/"sPDF" = sharing.
    val busy = remember { mutableStateOf<String?>(null) }
    // The note is saveable so it survives configuration changes, while busy is plain remembered
    // state and starts idle again after one.
    val note = rememberSaveable { mutableStateOf<String?>(null) }

    // IOException and a null cause both show the generic failure text; any other error shows its
    // own message when it has one.
    fun fail(e: Throwable?) {
        note.value =
            if (e is IOException) {
                ctx.getString(R.string.ask_file_failed)
            } else {
                (e?.message ?: ctx.getString(R.string.ask_file_failed))
            }
    }

    Column {
        // The first value of each pair goes into the busy key and the request; the second is only
        // the button label.
        listOf("XLSX" to "XLSX", "PDF" to "PDF").forEach { (fmt, label) ->
            // One row per format: download, then share.
            FlowRow {
                OutlinedButton(
                    onClick = {
                        busy.value = "d$fmt"
                        note.value = null
                        scope.launch {
                            try {
                                val client = NexoraAppGraph.okHttpClient()
                                when (val r = downloadReportFile(ctx, client, token, key, title, fmt, query)) {
                                    is ReportFileResult.Saved ->
                                        note.value = String.format(savedWord, r.publicPath)
                                    is ReportFileResult.Failed -> fail(r.cause)
                                }
                            } catch (e: IOException) {
                                fail(e)
                            } finally {
                                // Runs on success, failure and exception alike, so both rows of
                                // buttons become enabled again.
                                busy.value = null
                            }
                        }
                    },
                    enabled = busy.value == null && token != null,
                    border = BorderStroke(1.dp, accent),
                ) {
                    Text(
                        if (busy.value == "d$fmt") "…" else stringResource(R.string.ask_file_download, label),
                        color = accent,
                    )
                }
                OutlinedButton(
                    onClick = {
                        busy.value = "s$fmt"
                        note.value = null
                        scope.launch {
                            try {
                                val client = NexoraAppGraph.okHttpClient()
                                val r = downloadReportFileForShare(ctx, client, token, key, query, fmt)
                                // A null result carries no cause, so the generic failure text is
                                // shown.
                                if (r == null) {
                                    fail(null)
                                } else {
                                    val sent = shareSavedFile(ctx, r.absolutePath, r.mimeType)
                                    // When the share sheet could not be sent, the note tells the
                                    // user where the file was saved instead.
                                    if (!sent) note.value = ctx.getString(R.string.ask_file_saved, r.absolutePath)
                                }
                            } catch (e: IOException) {
                                fail(e)
                            } finally {
                                busy.value = null
                            }
                        }
                    },
                    enabled = busy.value == null && token != null,
                    border = BorderStroke(1.dp, accent),
                ) {
                    Text(
                        if (busy.value == "s$fmt") "…" else stringResource(R.string.ask_file_share, label),
                        color = accent,
                    )
                }
            }
        }
        // One note line serves both format rows and shows the last outcome.
        note.value?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Color.LightGray) }
    }
}

// Card for one transaction found by the assistant: tapping it opens the record, the button saves its PDF.
@Composable
private fun AskBillCard(
    b: JsonObject,
    accent: Color,
    onDark: Color,
    muted: Color,
    onOpen: (txnId: Long) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<String?>(null) }
    val note = rememberSaveable { mutableStateOf<String?>(null) }

    // Returns "" when the key is absent or holds JSON null, so callers never get null.
    fun s(o: JsonObject, k: String): String = o[k]?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    // Without a primitive id there is nothing to open or download, so the card renders nothing.
    val id = b["id"]?.takeIf { it.isJsonPrimitive }?.asLong ?: return
    val number = s(b, "number")
    // Read on every recomposition; the PDF button does not check it for null.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    // Passed in the argument position that the report buttons fill with their key.
    val relPath = "/api/v1/hop/party-transactions/$id/download.pdf"
    val instructions = stringResource(R.string.ask_file_pdf)
    // Formatting the resource with "%s" leaves a placeholder in the result, filled later with the
    // saved path.
    val savedFmt = stringResource(R.string.ask_file_saved, "%s")
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
    ) {
        // The whole card opens the record; the PDF button handles its own taps.
        Column(Modifier.fillMaxWidth().clickable { onOpen(id) }.padding(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Receipt, null, Modifier.size(16.dp), tint = accent)
                Spacer(Modifier.width(5.dp))
                Text(number, style = MaterialTheme.typography.labelSmall, color = onDark,
                    modifier = Modifier.weight(1f))
                Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = muted)
            }
            val narration = s(b, "narration")
            if (narration.isNotEmpty()) {
                Text(narration, style = MaterialTheme.typography.bodySmall, color = muted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // take(10) keeps at most the first 10 characters, so a shorter value passes
                // through unchanged.
                Text(
                    "${s(b, "compound_date").take(10)} · ${s(b, "compound_amount")}",
                    style = MaterialTheme.typography.labelSmall, color = muted,
                )
                Spacer(Modifier.weight(1f))
                val pdfBusy = busy.value == "dPDF"
                // pdfBusy implies busy is non-null, so the button is enabled only when busy is
                // null.
                OutlinedButton(
                    enabled = !pdfBusy && busy.value == null,
                    onClick = {
                        note.value = null
                        busy.value = "dPDF"
                        scope.launch {
                            try {
                                val r = downloadReportFile(
                                    ctx, NexoraAppGraph.okHttpClient(),
                                    token,
                                    relPath, number, "PDF", instructions,
                                )
                                // Any result other than Saved gets the generic text; the cause is
                                // not shown here.
                                if (r is ReportFileResult.Saved) {
                                    note.value = String.format(savedFmt, r.publicPath)
                                } else {
                                    note.value = ctx.getString(R.string.ask_file_failed)
                                }
                            } catch (e: IOException) {
                                note.value = ctx.getString(R.string.ask_file_failed)
                            } finally {
                                busy.value = null
                            }
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("↓ PDF", style = MaterialTheme.typography.labelSmall, color = accent) }
            }
            note.value?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = Color.LightGray)
            }
        }
    }
}
