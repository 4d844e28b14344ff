package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked backup file, keeps its bytes and asks the server for a restore preview,
 * then fills in the preview, a suggested firm name and the status message.
 */
internal class RestorePreviewCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val bytesState: MutableState<ByteArray?>,
    private val token: String,
    private val previewState: MutableState<JsonObject?>,
    private val nameState: MutableState<String>,
    private val msgState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) {
    suspend fun run() {
            runCatching {
                val bytes = withContext(Dispatchers.IO) {
                    // A null input stream becomes an empty array, so the preview request is still
                    // sent with zero bytes.
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                }
                // The bytes are stored before the request, so they stay set even when the preview
                // fails.
                bytesState.value = bytes
                sendRestoreRequest(token, "/api/v1/hop/firms/restore?preview=1", bytes)
            }.onSuccess { json ->
                previewState.value = json
                // A missing or blank firm_name falls back to "Restored firm"; "North Shop" becomes
                // "North Shop (restored)".
                val firm = json["firm_name"]?.asString.orEmpty().ifBlank { "Restored firm" }
                nameState.value = "$firm (restored)"
                msgState.value = null
            }.onFailure { msgState.value = it.message }
            // Runs after either outcome, so the busy flag is always cleared.
            busyState.value = false
        
    }
}
