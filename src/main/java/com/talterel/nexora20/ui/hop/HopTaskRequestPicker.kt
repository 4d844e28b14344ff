package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Uploads each picked file to the request, then bumps the reload counter. */
internal suspend fun uploadPickedTaskRequestFiles(
    uris: List<Uri>,
    ctx: Context,
    token: String,
    requestId: Long,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reloadTick: MutableState<Int>,
) {
    for (uri in uris) {
        // Each file has its own failure scope, so one bad file does not stop the rest; error keeps
        // the last failure's message.
        runCatching {
            val input = ctx.contentResolver.openInputStream(uri)
                ?: throw Exception("Could not read the file")
            val bytes = input.use { it.readBytes() }
                ?: throw Exception("Could not read the file")
            HopBinApi.upload(
                token,
                "/api/v1/hop/work/task-requests/$requestId/files",
                bytes,
                HopNoteFileApi.displayName(ctx, uri),
                ctx.contentResolver.getType(uri) ?: "application/octet-stream",
            )
        }.onFailure { error.value = it.message }
    }
    // Runs even when uploads failed, so the reload shows whichever files did land.
    busy.value = false
    reloadTick.value = reloadTick.value + 1
}
