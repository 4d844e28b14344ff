package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

internal class HopNoteOpenFileAction(
    private val ctx: Context,
    private val noteId: Long,
    private val f: JsonObject,
    private val msg: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Without a token this returns silently, leaving msg unchanged, unlike the remove actions,
        // which report "Log in again".
        val t = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        // Shown only until open returns; its result then replaces this text.
        msg.value = "Opening…"
        msg.value = HopNoteFileApi.open(ctx, t, noteId, f)
    }
}
