package com.talterel.nexora20.ui.hop

import android.content.ContentResolver
import android.net.Uri

/** Reads the whole picked file, or null when it can't be opened. */
internal suspend fun readStatementBytes(resolver: ContentResolver, uri: Uri): ByteArray? =
    resolver.openInputStream(uri)?.use { it.readBytes() }
