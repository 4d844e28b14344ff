package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Uploads picked errand files into the task bin; a failed file sets the error and the rest go on. */
internal suspend fun uploadErrandFiles(
    uris: List<Uri>,
    onChanged: () -> Unit,
    context: Context,
    token: String,
    id: Long,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Files upload one at a time, and a failed file does not stop the rest, so errState ends up
    // holding only the last failure's message.
    uris.forEach { picked ->
        runCatching {
            val bytes = context.contentResolver.openInputStream(picked)?.use { it.readBytes() }
                ?: throw Exception("Could not read the file")
            HopBinApi.upload(
                token, "/api/v1/hop/work/tasks/$id/files", bytes, HopNoteFileApi.displayName(context, picked),
                context.contentResolver.getType(picked) ?: "application/octet-stream",
            )
        }.onFailure {
            errState.value = it.message
        }
    }
    // This runs whether any file failed, so the caller always refreshes.
    busyState.value = false
    onChanged()
}
