package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Reads a picked brochure into memory, stores the (name, mime, bytes) triple
/// in [picked], blanks the name/brand fields, then asks `hop/brochures/suggest`
/// for a (name, brand) guess.
internal suspend fun uploadPickedBrochure(
    context: Context,
    uri: Uri,
    err: MutableState<String?>,
    msg: MutableState<String?>,
    picked: MutableState<Triple<String, String, ByteArray>?>,
    newName: MutableState<String>,
    newBrand: MutableState<String>,
    token: String,
) {
    err.value = null
    msg.value = null
    val name = HopNoteFileApi.displayName(context, uri)
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    val bytes = withContext(Dispatchers.IO) { readUriBytes(context, uri) }

    if (bytes == null || bytes.isEmpty()) {
        err.value = "Could not read that file"
        return
    }
    // The limit is 40 × 1024 × 1024 = 41,943,040 bytes, checked only after the whole file is in
    // memory.
    if (bytes.size > 40 * 1024 * 1024) {
        err.value = "The file is too big (max 40 MB)"
        return
    }

    picked.value = Triple(name, mime, bytes)
    // Cleared before the suggest call so an earlier pick's name and brand don't survive a failed
    // suggestion.
    newName.value = ""
    newBrand.value = ""

    // Failures are dropped: the file stays picked and both fields stay blank.
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/brochures/suggest", mapOf("file_name" to name))
            .asJsonObject
    }.onSuccess { obj ->
        newName.value = s(obj, "name").orEmpty()
        newBrand.value = s(obj, "brand").orEmpty()
    }
}
