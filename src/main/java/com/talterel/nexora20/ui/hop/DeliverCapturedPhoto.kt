package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An unreadable camera file returns silently and cb is never called; shrinking runs on
 * Dispatchers.Default.
 */
internal suspend fun deliverCapturedPhoto(camFile: File, cb: State<(ByteArray) -> Unit>) {
    val raw = runCatching { camFile.readBytes() }.getOrNull() ?: return
    cb.value(withContext(Dispatchers.Default) { HopProductPhotoApi.shrink(raw) })
}
