package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.rememberCameraCapture
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun HopProductPhotoPicker(productId: Long?, pending: ByteArray?, onPending: (ByteArray?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val shown = remember { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // One fixed cache file, overwritten by each capture. Its name differs from the one in
    // rememberProductPhotoTaker, so the two captures never overwrite each other.
    val camFile = remember { File(File(ctx.cacheDir, "ai-scan").apply { mkdirs() }, "product.jpg") }
    val camUri = remember { androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", camFile) }
    // Keyed on productId, so this runs again once a new product gets its id.
    LaunchedEffect(productId) {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@LaunchedEffect
        // Loads the stored photo only for an existing product with no pending bytes, so a
        // just-taken photo is not replaced by the server copy. Without a token nothing loads and
        // no message is shown.
        if (productId != null && pending == null) shown.value = HopProductPhotoApi.load(tok, productId)
    }
    fun take(raw: ByteArray?) {
        if (raw == null) return
        scope.launch {
            // Conversion runs on Dispatchers.Default to keep it off the UI thread.
            val jpg = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { HopProductPhotoApi.shrink(raw) }
            // If decoding fails, the preview stays empty but the bytes are still kept or uploaded.
            shown.value = android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.size)?.asImageBitmap()
            // A product without an id cannot take an upload yet, so the caller holds the JPEG
            // through onPending until the product is saved.
            if (productId == null) { onPending(jpg); msg.value = "Photo will be saved with the product"; return@launch }
            msg.value = "Uploading…"
            runCatching {
                // The exception message becomes the status text through onFailure.
                val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Log in again")
                HopProductPhotoApi.upload(tok, productId, jpg)
            }.onSuccess { msg.value = "Photo saved ✓" }.onFailure { msg.value = it.message }
        }
    }
    // A cancelled capture or an unreadable file passes nothing on, so take does nothing.
    val camera = rememberCameraCapture { ok -> if (ok) take(runCatching { camFile.readBytes() }.getOrNull()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) take(runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Photo", style = MaterialTheme.typography.labelLarge)
        shown.value?.let {
            Image(it, "Product photo", Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { camera(camUri) }) { CameraLabel() }
            OutlinedButton(onClick = { pick.launch("image/*") }) { PickLabel() }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Clears the local preview and pending bytes first. The server delete runs only for a
            // saved product, and is skipped silently without a token.
            if (shown.value != null) TextButton(onClick = { shown.value = null; onPending(null)
                if (productId != null) scope.launch { runCatching {
                    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
                    HopProductPhotoApi.delete(tok, productId) }.onFailure { msg.value = it.message } }
            }) { RemovePhotoLabel() }
        }
        msg.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Remembers a "take a photo" action: captures via the in-app camera and hands the JPEG bytes up. */
@Composable
fun rememberProductPhotoTaker(onJpeg: (ByteArray) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The capture callback is remembered once, so it reads onJpeg through this state to call the
    // latest lambda.
    val cb = androidx.compose.runtime.rememberUpdatedState(onJpeg)
    val camFile = remember { File(File(ctx.cacheDir, "ai-scan").apply { mkdirs() }, "product-new.jpg") }
    val camUri = remember { androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", camFile) }
    val camera = rememberCameraCapture { ok -> if (ok) scope.launch { deliverCapturedPhoto(camFile, cb) } }
    return { camera(camUri) }
}

/** Shows the items the scanned photo looks like; pick one, create a new one, or close. */
@Composable
fun HopPhotoMatchDialog(matches: List<JsonObject>, title: String = "Looks like",
    newLabel: String? = null, onPick: (JsonObject) -> Unit, onNew: () -> Unit = {}, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (matches.isEmpty()) Text("No item with a photo like this. Items get a photo in their form (📷 Camera).",
                    style = MaterialTheme.typography.bodySmall)
                matches.forEach { m ->
                    OutlinedButton(onClick = { onPick(m) }, modifier = Modifier.fillMaxWidth()) {
                        // A missing or JSON-null name shows as an empty label.
                        Text(m.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "", modifier = Modifier.weight(1f), maxLines = 1)
                        // A missing score shows as 0%.
                        Text("${m.get("score")?.asInt ?: 0}% alike", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
        confirmButton = { if (newLabel != null) TextButton(onClick = onNew) { Text(newLabel) } },
        dismissButton = { TextButton(onClick = onClose) { CloseLabel() } },
    )
}

@Composable
private fun CameraLabel() { Text("📷 Camera") }

@Composable
private fun PickLabel() { Text("Pick photo") }

@Composable
private fun RemovePhotoLabel() { Text("Remove photo") }

@Composable
private fun CloseLabel() { Text("Close") }
