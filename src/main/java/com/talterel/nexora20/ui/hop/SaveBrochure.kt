package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveBrochure(
    token: String, fname: String, mime: String, bytes: ByteArray, newName: MutableState<String>,
    newBrand: MutableState<String>, picked: MutableState<Triple<String, String, ByteArray>?>,
    msg: MutableState<String?>, reload: MutableIntState, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Name and brand are sent trimmed, while the file name, mime type and bytes go as given.
    runCatching { uploadBrochure(token, fname, mime, bytes, newName.value.trim(), newBrand.value.trim()) }
        .onSuccess {
            picked.value = null
            msg.value = "✓ Saved" + if (b(it, "on_drive")) " · on Google Drive too" else ""
            reload.intValue++
        }
        .onFailure { err.value = it.message; picked.value = null }
    // Busy is reset after both outcomes.
    busy.value = false
}
