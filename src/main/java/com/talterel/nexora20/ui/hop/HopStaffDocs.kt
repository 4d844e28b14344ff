/*
 * Renders an owner-only list of a staff member's documents, with controls to upload new ones, open
 * them, toggle verification and delete them. The list comes from a GET request keyed on the staff
 * id and a reload counter, so every successful upload, verify or remove bumps the counter and
 * refetches. Uploads come from either the camera or a document picker and go through one shared
 * send routine that uses the currently selected kind chip. One status line reports the outcome of
 * every action. Two nullable state values drive the full-screen image viewer and the delete
 * confirmation dialog.
 */
package com.talterel.nexora20.ui.hop

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.rememberCameraCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

// Document kinds: API key to display label.
private val KINDS = listOf(
    "aadhaar_front" to "Aadhaar front",
    "aadhaar_back" to "Aadhaar back",
    "pan" to "PAN",
    "photo" to "Photo",
    "police" to "Police verification",
    "offer" to "Offer letter",
    "bank" to "Bank passbook",
    "other" to "Other",
)

/**
 * Reads a field as a string, returning "" when the key is absent or holds JSON null. For example,
 * a document without "verified_on" renders as "✓ Verified " with nothing after it.
 */
internal fun str(o: com.google.gson.JsonObject, k: String): String = o.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""

/**
 * Documents for a staff member, shown to the owner only.
 */
@Composable
fun HopStaffDocsSection(staffId: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token the composable returns before any state or UI is created, so nothing
    // is shown.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return

    // A null value means the first fetch has not finished and drives the "Loading…" text. A failed
    // fetch sets an empty list instead, so the loading text goes away.
    var docs by remember { mutableStateOf<List<com.google.gson.JsonObject>?>(null) }
    // Holds the API key of the selected chip, defaulting to the first kind. It is read when send
    // runs, so the chip chosen before taking a photo or picking a file decides the uploaded kind.
    var kind by remember { mutableStateOf(KINDS[0].first) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // Has no meaning of its own. Incrementing it changes the effect key below and forces the
    // document list to be fetched again.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // A title and decoded bitmap pair. Whenever it is non-null, the full-screen viewer dialog is
    // shown.
    val viewingState = remember { mutableStateOf<Pair<String, androidx.compose.ui.graphics.ImageBitmap>?>(null) }
    var viewing by viewingState
    // The document awaiting delete confirmation. Whenever it is non-null, the confirmation dialog
    // is shown.
    var removing by remember { mutableStateOf<com.google.gson.JsonObject?>(null) }

    // Runs again whenever staffId or reload changes. A response without a "docs" array yields an
    // empty list rather than an error.
    LaunchedEffect(staffId, reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/staff/$staffId/docs").asJsonObject }
            .onSuccess { docs = it.getAsJsonArray("docs")?.map { e -> e.asJsonObject } ?: emptyList() }
            .onFailure { msg = it.message; docs = emptyList() }
    }

    // A PDF is sent raw; a photo is processed off the main thread first.
    fun send(raw: ByteArray?, pdf: Boolean) {
        // A failed read from the camera file or picker arrives as null and is dropped silently.
        if (raw == null) return
        scope.launch {
            msg = "Adding…"
            runCatching {
                val body = if (pdf) raw else shrinkStaffDocPhoto(raw) ?: raw
                // The kind value is read here, at upload time, rather than when the capture
                // started.
                StaffDocApi.upload(token, staffId, kind, body, pdf)
            }.onSuccess { msg = "Added ✓"; reload += 1 }.onFailure { msg = it.message }
        }
    }

    // Every capture writes to the same cache file, so each new photo overwrites the previous one.
    // The camera writes through the content URI built from this file, and the callback reads the
    // bytes back from the file itself.
    val camFile = remember { File(File(ctx.cacheDir, "ai-scan").apply { mkdirs() }, "staffdoc.jpg") }
    val camUri = remember { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", camFile) }
    val takePhoto = rememberCameraCapture { ok ->
        if (ok) send(runCatching { camFile.readBytes() }.getOrNull(), pdf = false)
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val mime = ctx.contentResolver.getType(uri).orEmpty()
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        // Any MIME type containing "pdf" is uploaded raw. Every other type, including an unknown
        // type that becomes "", goes through the photo path.
        send(bytes, pdf = mime.contains("pdf"))
    }

    Text("Documents (owner only)", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    Text(
        "For verification — Aadhaar, PAN, photo, police verification… Staff logins never see these.",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.labelSmall,
    )

    val list = docs
    if (list == null) {
        Text("Loading…", fontSize = 13.sp)
    }
    // Each row shows the kind label, a PDF tag, the verification state, and Verify and Remove
    // buttons.
    list?.forEach { d ->
        val id = d.get("id").asLong
        // A missing "verified" field counts as not verified.
        val verified = d.get("verified")?.asBoolean ?: false
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF8FAFC),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tap opens the full-screen viewer.
                Column(
                    modifier = Modifier.weight(1f).clickable {
                        scope.launch {
                            openStaffDoc(token, staffId, id, d, ctx, msgState, viewingState)
                        }
                    },
                ) {
                    Text(
                        str(d, "kind_label") + if (str(d, "mime") == "application/pdf") " · PDF" else "",
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        if (verified) "✓ Verified ${str(d, "verified_on")}" else "Not verified · tap to open",
                        fontSize = 12.sp,
                        color = if (verified) Color(0xFF15803D) else Color(0xFF64748B),
                    )
                }
                TextButton(onClick = {
                    scope.launch {
                        // Sends the opposite of the current flag. The label only changes after the
                        // refetch, because the row reads "verified" from the server data and not
                        // from local state.
                        setStaffDocVerified(token, staffId, id, verified, reloadState, msgState)
                    }
                }) { Text(if (verified) "Unverify" else "✓ Verify") }
                // Remove asks for confirmation first.
                TextButton(onClick = { removing = d }) { Text("Remove") }
            }
        }
    }

    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chips scroll sideways so that all eight kinds fit on narrow screens.
        KINDS.forEach { (k, l) ->
            FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(l) })
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { takePhoto(camUri) }, modifier = Modifier.weight(1f)) { Text("Take photo") }
        // The picker only offers images and PDFs, which matches the two branches of send.
        OutlinedButton(
            onClick = { pickFile.launch(arrayOf("image/*", "application/pdf")) },
            modifier = Modifier.weight(1f),
        ) { Text("Choose file") }
    }

    // The single status line shared by upload, open, verify and remove. It shows the latest
    // message or error.
    msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }

    viewing?.let { (title, bmp) ->
        Dialog(onDismissRequest = { viewing = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewing = null }) {
                Image(bitmap = bmp, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Row(
                    Modifier.align(Alignment.TopEnd).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HopNoteMiniButton()
                    TextButton(onClick = { viewing = null }) { Text("Close") }
                }
            }
        }
    }

    // The id is read before removing is cleared, so the dialog closes at once while the delete
    // request runs in the background.
    removing?.let { doc ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    val did = doc.get("id").asLong
                    removing = null
                    scope.launch {
                        // A successful delete shows "Removed" and bumps reload so the row
                        // disappears after the refetch.
                        msg = "Removed"
                        deleteStaffDoc(token, staffId, did, reloadState, msgState)
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
            title = { Text("Remove ${str(doc, "kind_label")}?") },
            text = { Text("This permanently deletes the document.") },
        )
    }
}
