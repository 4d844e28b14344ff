package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The picker launcher body. Read bytes off-main; a PDF is sent as-is,
// a photo is shrunk; then hand off to the letter read.
internal suspend fun distSchemesPickerLoad(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    readNote: MutableState<String?>,
    token: String,
    drafts: SnapshotStateList<JsonObject>,
) {
    // With no reported type, the file is taken as a photo and shrunk.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // Unreadable content ends here silently; nothing is sent and no note is set.
    val raw = withContext(Dispatchers.IO) { distSchemesPickerReadBytes(context, uri) } ?: return
    if (mime == "application/pdf") {
        distSchemesSectionReadLetter(scope, reading, readNote, token, drafts, raw, "letter.pdf", mime)
        return
    }
    // The shrunk bytes are always labelled image/jpeg, whatever type was picked.
    val jpeg = withContext(Dispatchers.Default) { distSchemesPickerShrink(raw) }
    distSchemesSectionReadLetter(scope, reading, readNote, token, drafts, jpeg, "letter.jpg", "image/jpeg")
}

/**
 * Sends a scheme letter (PDF or photo) to the AI reader; the schemes it finds join [drafts] for
 * checking before they are saved, and its note (or the error) shows in [readNote].
 */
internal fun distSchemesSectionReadLetter(
    scope: CoroutineScope, reading: MutableState<Boolean>, readNote: MutableState<String?>, token: String,
    drafts: SnapshotStateList<JsonObject>, bytes: ByteArray, name: String, mime: String,
) {
    reading.value = true; readNote.value = null
    scope.launch {
        runCatching { HopBinApi.upload(token, "/api/v1/hop/dist/schemes/read-letter", bytes, name, mime) }
            .onSuccess { r ->
                val found = arr(r, "schemes")
                drafts.addAll(found)
                readNote.value = s(r, "note") ?: "✨ Read ${found.size} scheme(s) — check them, then save."
            }
            .onFailure { readNote.value = it.message }
        reading.value = false
    }
}
