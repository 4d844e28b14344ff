package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Read the picked photo and route the result: an existing article opens for
 * editing, similar items go to the picker, otherwise a prefilled new article
 * opens for editing.
 */
internal suspend fun newFromPhoto(
    token: String,
    jpg: ByteArray,
    bulkMsg: MutableState<String?>,
    editing: MutableState<JsonObject?>,
    pendingPhoto: MutableState<ByteArray?>,
    photoRead: MutableState<JsonObject?>,
    photoBusy: MutableState<Boolean>,
) {
    runCatching { HopPhotoProduct.read(token, jpg) }
        .onSuccess { r ->
            val checks = r.strs("checks").joinToString("\n")
            // Blank checks set the message to null instead of leaving an empty banner.
            bulkMsg.value = checks.ifBlank { null }
            val existing = r.obj("existing")
            // An existing article wins even when similar items are also returned.
            when {
                existing != null -> editing.value = existing
                arr(r, "similar").isNotEmpty() -> {
                    // The photo and read result are kept so the picker can still offer a new
                    // article.
                    pendingPhoto.value = jpg; photoRead.value = r
                }
                else -> {
                    pendingPhoto.value = jpg
                    editing.value = HopPhotoProduct.prefill(r)
                }
            }
        }
        .onFailure { bulkMsg.value = it.message }
    // Runs after success and failure alike, because runCatching catches every throwable, so the
    // busy flag always clears.
    photoBusy.value = false
}
