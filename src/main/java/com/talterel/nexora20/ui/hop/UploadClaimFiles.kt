package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun uploadClaimFiles(uris: List<Uri>, ctx: Context, token: String, id: Long, lid: Long, err: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableState<Int>) {
    // Each file is uploaded on its own; a failure records the message and the remaining files still go.
    for (uri in uris) try {
        // A null stream is turned into an exception so it is reported through err.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw Exception("Could not read the file")
        HopBinApi.upload(token, "/api/v1/hop/front/claims/$id/lines/$lid/files", bytes, HopNoteFileApi.displayName(ctx, uri), ctx.contentResolver.getType(uri) ?: "application/octet-stream")
    } catch (e: Throwable) { err.value = e.message }
    // Each failure overwrites err, so only the last message remains.
    busy.value = false; reload.value = reload.value + 1
}
