package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

// The form and operation key of the last send that did not finish, reused when the same form is sent again.
private var retryOperationKey: Pair<List<Any?>, String>? = null

/** Sends the request: creates it, then attaches the picked files to the new id. */
internal suspend fun sendHopTaskRequest(
    token: String,
    pendingFiles: SnapshotStateList<Uri>,
    toAccountId: MutableState<Long?>,
    title: MutableState<String>,
    details: MutableState<String>,
    dueOn: MutableState<String>,
    ctx: Context,
    onSent: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Creation and all uploads share one failure path: if an upload fails after the request was
    // created, onSent is skipped and only the error message is shown.
    runCatching {
        val form = listOf(toAccountId.value, title.value.trim(), details.value.trim(), dueOn.value.ifBlank { null }, pendingFiles.toList())
        val operationKey = retryOperationKey?.takeIf { it.first == form }?.second ?: UUID.randomUUID().toString()
        retryOperationKey = form to operationKey
        val body = mapOf(
            "to_id" to toAccountId.value,
            "title" to title.value.trim(),
            "details" to details.value.trim(),
            "due_on" to dueOn.value.ifBlank { null },
            // A fresh random key for every new form; an unfinished send of the same form reuses its key.
            "operation_key" to operationKey,
        )
        val created = HopJsonApi.post(token, "/api/v1/hop/work/task-requests", body).asJsonObject
        // Files attach to the id the server just returned, so the request must exist before any
        // upload starts.
        val newId = wl(created, "id")
        for (uri in pendingFiles) {
            // Files that cannot be opened are skipped.
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
            if (bytes != null) {
                HopBinApi.upload(
                    token,
                    "/api/v1/hop/work/task-requests/$newId/files",
                    bytes,
                    HopNoteFileApi.displayName(ctx, uri),
                    ctx.contentResolver.getType(uri) ?: "application/octet-stream",
                )
            }
        }
    }.onSuccess {
        retryOperationKey = null
        onSent()
    }.onFailure {
        error.value = it.message
    }
    // Cleared on success and failure alike.
    busy.value = false
}
