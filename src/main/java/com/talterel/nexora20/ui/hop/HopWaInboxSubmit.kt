package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** Submits the WA inbox form, then uploads the shared files to the created item. */
internal suspend fun CoroutineScope.submitHopWaInbox(
    token: String,
    text: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    shared: MutableState<List<File>>,
    err: MutableState<String?>,
    status: MutableState<String>,
    open: MutableState<Long?>,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val kept = mutableListOf<File>()
    runCatching {
        val o = HopJsonApi.post(
            token,
            "/api/v1/hop/front/wa-inbox",
            mapOf(
                "text" to text.value.trim(),
                "sender_name" to name.value.trim(),
                "sender_phone" to phone.value.trim(),
                "files_only" to (text.value.isBlank() && shared.value.isNotEmpty()),
                "operation_key" to UUID.randomUUID().toString(),
            ),
        ).asJsonObject
        val id = wl(o, "id")
        // Without an id in the response, shared files are never uploaded and stay in the shared
        // list.
        if (id == null) kept += shared.value
        if (id != null) {
            shared.value.forEach { f ->
                val mime = if (f.name.lowercase().endsWith(".pdf")) "application/pdf" else "image/jpeg"
                // A failed file upload records its message in err and stays in the shared list;
                // the loop continues with the remaining files.
                runCatching {
                    HopBinApi.upload(
                        token,
                        "/api/v1/hop/front/wa-inbox/$id/files",
                        f.readBytes(),
                        f.name,
                        mime,
                    )
                }.onFailure { err.value = it.message; kept += f }
            }
        }
        o
    }.onSuccess { o ->
        text.value = ""
        name.value = ""
        phone.value = ""
        shared.value = kept.toList()
        if (wb(o, "already_shared")) err.value = "This message is already in the inbox"
        status.value = "drafted"
        open.value = wl(o, "id")
        reload.value = reload.value + 1
    }.onFailure { err.value = it.message }
    // Runs after success and failure alike, so busy is always released.
    busy.value = false
}
