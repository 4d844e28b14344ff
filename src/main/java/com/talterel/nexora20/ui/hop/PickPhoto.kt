package com.talterel.nexora20.ui.hop

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    ctx: Context,
    uri: Uri,
    picked: MutableState<ByteArray?>,
    withShot: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    // Reading and re-encoding run on the IO dispatcher; a null stream or any exception yields null
    // bytes.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let {
                HopFeedback.jpeg(BitmapFactory.decodeByteArray(it, 0, it.size))
            }
        }.getOrNull()
    }
    // A good read also turns withShot on and clears a stale error; a failed one keeps the earlier
    // picked photo.
    if (bytes != null) { picked.value = bytes; withShot.value = true; err.value = null }
    else err.value = "Could not read that photo"
}
