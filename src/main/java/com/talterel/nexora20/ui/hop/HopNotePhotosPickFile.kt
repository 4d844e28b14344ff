package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads a picked file and refreshes the note. */
internal suspend fun pickAndAddFile(
    msg: MutableState<String?>,
    ctx: Context,
    uri: Uri,
    noteId: Long,
    onChanged: (JsonObject) -> Unit,
) {
    msg.value = "Adding file…"
    runCatching {
        // Thrown messages end up in msg through onFailure, so they must read as user text.
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Log in again")
        val name = HopNoteFileApi.displayName(ctx, uri)
        // Reads off the main thread; null means the stream couldn't be opened.
        val bytes = withContext(Dispatchers.IO) {
            readNoteFileBytes(ctx, uri)
        } ?: throw Exception("Could not read the file")
        HopNoteFileApi.upload(token, noteId, name, bytes)
    }.onSuccess { n ->
        msg.value = "File added ✓"
        onChanged(n)
    }.onFailure { t ->
        msg.value = t.message
    }
}
