package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

/** Read a picked content URI into bytes. Null on failure. */
suspend fun readUriBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
