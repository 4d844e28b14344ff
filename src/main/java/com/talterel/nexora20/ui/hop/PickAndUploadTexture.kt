package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pick an image → upload it as a fabric texture, then refresh. */
suspend fun pickAndUploadTexture(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ok: MutableState<String?>,
    token: String,
    sid: Int,
    upKind: MutableState<String>,
    savedText: String,
    onSaved: () -> Unit,
    reload: MutableIntState,
) {
    // Clear old messages so only this attempt's outcome shows.
    busy.value = true; err.value = null; ok.value = null
    // Falls back to JPEG when the resolver reports no type.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val bytes = withContext(Dispatchers.IO) { readUriBytes(context, uri) }
    // An empty file is rejected like an unreadable one, before any upload.
    if (bytes == null || bytes.isEmpty()) {
        busy.value = false; err.value = context.getString(R.string.fab_read_fail); return
    }
    runCatching { fabUpload(token, sid, upKind.value, "texture", mime, bytes) }
        .onSuccess { ok.value = savedText; onSaved(); reload.intValue++ }
        .onFailure { err.value = it.message }
    // Reached after both success and failure.
    busy.value = false
}
