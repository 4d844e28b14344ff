package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

/**
 * Null if no stream opens or reading throws; the load then stops.
 */
internal suspend fun distSchemesPickerReadBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        context.contentResolver.openInputStream(uri)?.use {
            it.readBytes()
        }
    }.getOrNull()
