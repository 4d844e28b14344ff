package com.talterel.nexora20.ui.hop

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.rememberCameraCapture
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Fill with AI" bar. Sends a bill photo / PDF to the AI scan service:
 *   kind = "purchase"  → the bill you received (vendor, items, GST)
 *   otherwise          → any bill, order or handwritten note (customer, items)
 * The result (`lines[]`, `checks[]`, `handwritten`) is handed to [onResult] which fills the form.
 *
 * `compact` → no card; only a busy line, with the result and warnings shown as a toast.
 */
@Composable
fun HopAiScanBar(
    kind: String,
    compact: Boolean = false,
    /** A new value starting with "camera#" opens the camera, "file#" the file picker. */
    trigger: String = "",
    onResult: (JsonObject) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var out by remember { mutableStateOf<String?>(null) }
    var checks by remember { mutableStateOf<List<String>>(emptyList()) }

    /**
     * Multi-page bills: after each shot an "Add another page?" prompt lets you take another
     * page or read all pages taken so far together.
     */
    val camFile = remember {
        val dir = File(ctx.cacheDir, "ai-scan").apply { mkdirs() }
        File(dir, "scan.jpg")
    }
    val camUri = remember { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", camFile) }
    var camPages by remember { mutableStateOf<List<Triple<ByteArray, String, String>>>(emptyList()) }
    var askMore by remember { mutableStateOf(false) }
    val camera = rememberCameraCapture { ok ->
        if (ok) scope.launch {
            // Every shot writes to the same scan.jpg, so the page is read into memory right away,
            // before the next shot can overwrite it. Pages are numbered by how many were already
            // taken.
            pageOf(ctx, camUri, camPages.size + 1)?.let { camPages = camPages + it }
            askMore = true
        } else if (camPages.isNotEmpty()) askMore = true
    }

    fun send(pages: List<Triple<ByteArray, String, String>>) {
        if (pages.isEmpty()) return
        busy = true; out = if (pages.size > 1) "AI is reading ${pages.size} pages…" else "AI is reading…"; checks = emptyList()
        scope.launch {
            runCatching {
                // Without a token the request is not sent. The failure branch then shows "Log in
                // again".
                val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Log in again")
                withContext(Dispatchers.IO) {
                    sendPages(kind, pages, token) ?: JsonObject()
                }
            }.onSuccess {
                onResult(it)
                // A missing "lines" array counts as zero items. A missing "handwritten" counts as
                // false.
                val n = it.getAsJsonArray("lines")?.size() ?: 0
                val hw = it["handwritten"]?.asBoolean == true
                out = "✨ Read $n item(s)" + if (hw) " from handwriting" else ". Check, then Save."
                checks = it.getAsJsonArray("checks")?.map { c -> c.asString } ?: emptyList()
            }.onFailure { e -> out = e.message }
            // Runs after both success and failure, so the buttons are enabled again.
            busy = false
        }
    }
    fun send(bytes: ByteArray, mime: String, name: String) = send(listOf(Triple(bytes, mime, name)))

    fun sendUris(uris: List<Uri>) {
        // The picker returns an empty list when cancelled.
        if (uris.isEmpty()) return
        scope.launch {
            // At most eight picked files are read. A file that cannot be opened is dropped, but
            // the names keep the original positions, so reading one, two and three with the second
            // failing gives page1 and page3.
            val pages = uris.take(8).mapIndexedNotNull { i, uri -> pageOf(ctx, uri, i + 1) }
            if (pages.isEmpty()) { out = "Could not open the file"; return@launch }
            send(pages)
        }
    }

    // Picked files (up to 8) are read together as the pages of one bill.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { sendUris(it) }

    // After each shot: add another page, or read the pages taken so far.
    if (askMore) {
        // The empty dismiss handler keeps the prompt open on outside taps, so it closes only
        // through a button. Cancel drops every page taken. Read copies the list, clears it and
        // sends the copy.
        AlertDialog(
            onDismissRequest = { },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Page ${camPages.size} taken",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    HopNoteMiniButton()
                }
            },
            text = { Text("Add another page of this bill?") },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { askMore = false; camPages = emptyList() }) { Text("Cancel") }
                    OutlinedButton(onClick = { askMore = false; camera(camUri) }) {
                        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Add page")
                    }
                }
            },
            confirmButton = {
                Button(onClick = { askMore = false; val p = camPages; camPages = emptyList(); send(p) }) {
                    Text(if (camPages.size > 1) "Read ${camPages.size} pages" else "Read now")
                }
            },
        )
    }

    if (compact) {
        // Compact mode has no card, so the result and warnings are shown as a toast.
        LaunchedEffect(out, checks) {
            // This matches only the exact single-page status text set in send. Each change to out
            // or checks shows a new toast.
            val lines = listOfNotNull(out.takeIf { it != "AI is reading…" }) + checks.map { "⚠ $it" }
            if (lines.isNotEmpty()) Toast.makeText(ctx, lines.joinToString("\n"), Toast.LENGTH_LONG).show()
        }
        // Keyed on trigger, so the caller has to pass a new string each time: the same value again
        // does not reopen anything. The empty default matches neither prefix.
        LaunchedEffect(trigger) {
            if (trigger.startsWith("camera#")) camera(camUri)
            else if (trigger.startsWith("file#")) pick.launch("*/*")
        }
        // Compact mode shows only a busy line.
        if (busy) Text("✨ AI is reading the bill…", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        // Compact mode ends here and never draws the card.
        return
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("✨ Fill with AI", fontWeight = FontWeight.SemiBold)
            Text(
                if (kind == "purchase") "Photo or PDF of the bill you received — AI fills vendor, items and GST."
                else "Photo of any bill, order or handwritten note (Hindi / English) — AI fills customer and items.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(enabled = !busy, onClick = { camera(camUri) }) {
                    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp)); Text("📷 Take photo")
                }
                OutlinedButton(enabled = !busy, onClick = { pick.launch("*/*") }) {
                    Icon(Icons.Default.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp)); Text("📁 PDF / image")
                }
            }
            out?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            checks.forEach { Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Read one file as a page (images scaled to at most 2000 px and re-encoded as JPEG; PDFs sent whole). */
internal suspend fun pageOf(ctx: android.content.Context, uri: Uri, n: Int): Triple<ByteArray, String, String>? {
    // A URI with no known type is treated as JPEG.
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    // If no stream can be opened, the result is null and the caller skips this page.
    val raw = withContext(Dispatchers.IO) {
        try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
        catch (e: java.io.IOException) { null }
        catch (e: SecurityException) { null }
    } ?: return null
    // PDFs are passed on byte for byte with no size limit.
    if (mime == "application/pdf") return Triple(raw, mime, "page$n.pdf")
    val small = withContext(Dispatchers.Default) {
        // If decoding fails, the original bytes are sent. They are still labelled image/jpeg.
        runCatching {
            val bmp = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size)
            // A 4000×3000 photo gives a scale of 0.5 and becomes 2000×1500. A 1200×900 photo is
            // capped at 1 and sent without rescaling.
            val scale = minOf(1f, 2000f / maxOf(bmp.width, bmp.height))
            val scaled = if (scale < 1f) android.graphics.Bitmap.createScaledBitmap(
                bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
            ByteArrayOutputStream().also { scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }.getOrNull()
    }
    return Triple(small ?: raw, "image/jpeg", "page$n.jpg")
}
