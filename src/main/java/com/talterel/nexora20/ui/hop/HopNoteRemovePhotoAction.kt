package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

internal class HopNoteRemovePhotoAction(
    private val ctx: Context,
    private val noteId: Long,
    private val id: String,
    private val images: SnapshotStateMap<String, ImageBitmap>,
    private val onChanged: (JsonObject) -> Unit,
    private val full: MutableState<String?>,
    private val msg: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            val t =
                NexoraAppGraph.tokenManager(ctx).peekAccessToken()
                    ?: throw Exception("Log in again")
            HopNotePhotoApi.remove(t, noteId, id)
        }
            .onSuccess {
                // The cached bitmap is dropped only after the server removal succeeds.
                images.remove(id)
                full.value = null
                onChanged(it)
            }
            .onFailure {
                msg.value = it.message
                // full is cleared on both paths, so the full view closes even when removal fails.
                full.value = null
            }
    }
}
