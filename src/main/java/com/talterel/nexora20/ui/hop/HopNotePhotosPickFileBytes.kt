package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

/**
 * Reads the whole content behind [uri] as is, or null when it can't be opened.
 */
internal fun readNoteFileBytes(ctx: Context, uri: Uri): ByteArray? =
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
