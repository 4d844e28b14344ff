package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

internal class HopNoteRemoveFileAction(
    private val ctx: Context,
    private val noteId: Long,
    private val fid: String,
    private val onChanged: (JsonObject) -> Unit,
    private val msg: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // A missing token is thrown here so it reaches onFailure like any API error. onChanged
        // runs only on success.
        runCatching {
            val t =
                NexoraAppGraph.tokenManager(ctx).peekAccessToken()
                    ?: throw Exception("Log in again")
            HopNoteFileApi.remove(t, noteId, fid)
        }
            .onSuccess {
                msg.value = "File removed"
                onChanged(it)
            }
            .onFailure { msg.value = it.message }
    }
}
