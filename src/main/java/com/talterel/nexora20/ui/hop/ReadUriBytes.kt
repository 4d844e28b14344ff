package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

/// Reads the whole content of a content [Uri] into memory (returns null if the
/// stream can't be opened or read)
internal fun readUriBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    // A null stream or any thrown error both give null; use closes the stream even if reading
    // throws.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
