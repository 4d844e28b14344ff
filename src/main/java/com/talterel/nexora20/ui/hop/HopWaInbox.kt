package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun uploadPickedFiles(
    uris: List<Uri>,
    onChanged: () -> Unit,
    ctx: Context,
    token: String,
    id: Long,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // Files upload independently: a failure stores its message and the loop goes on, so err keeps
    // only the last one.
    for (u in uris) {
        runCatching {
            val bytes = ctx.contentResolver.openInputStream(u)?.use { it.readBytes() }
                ?: throw Exception("Could not read the file")
            HopBinApi.upload(token, "/api/v1/hop/front/wa-inbox/$id/files", bytes,
                HopNoteFileApi.displayName(ctx, u), ctx.contentResolver.getType(u) ?: "application/octet-stream")
        }.onFailure { err.value = it.message }
    }
    // Runs once after all files are tried, even if some failed.
    busy.value = false; reload.value = reload.value + 1; onChanged()
}
