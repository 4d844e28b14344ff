package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Uploads the photo of a saved product and reports the outcome in [bulkMsg]. */
internal suspend fun sendPhotoAfterSave(token: String, pid: Long, jpg: ByteArray, bulkMsg: MutableState<String?>) {
    // Runs only after the product is saved, so a failed upload changes just the message and never
    // undoes the save.
    runCatching { HopProductPhotoApi.upload(token, pid, jpg) }.onSuccess {
        bulkMsg.value = "Saved with its photo ✓"
    }.onFailure { e ->
        bulkMsg.value = "Saved — photo not sent: " + e.message
    }
}
