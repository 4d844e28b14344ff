package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

/** Reads all bytes from a picked URI. Pure local I/O — no network. */
suspend fun readPickedBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
