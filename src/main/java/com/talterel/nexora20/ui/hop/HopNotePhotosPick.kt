package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shrinks each chosen photo and uploads it to the note, one at a time. Photos that
 * can't be read are skipped; the first failed upload stops the run.
 */
internal suspend fun pickAndAddPhotos(
    ctx: Context,
    chosen: List<Uri>,
    msg: MutableState<String?>,
    noteId: Long,
    onChanged: (JsonObject) -> Unit,
) {
    // One token serves every upload in this run.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    if (token == null) { msg.value = "Log in again"; return }
    var done = 0
    for (uri in chosen) {
        // Counts uploaded photos, so after a skipped photo the same number is shown again.
        msg.value = "Adding photo ${done + 1} of ${chosen.size}…"
        val raw = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: continue
        val jpg = withContext(Dispatchers.Default) { HopProductPhotoApi.shrink(raw) }
        runCatching { HopNotePhotoApi.upload(token, noteId, jpg) }
            .onSuccess {
                done++
                onChanged(it)
            }
            .onFailure {
                msg.value = it.message
                // Leaves the error in msg instead of a summary; photos uploaded earlier stay on
                // the note.
                return
            }
    }
    msg.value = if (done == 1) "Photo added ✓" else "$done photos added ✓"
}
