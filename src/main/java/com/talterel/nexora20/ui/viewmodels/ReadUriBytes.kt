package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import android.net.Uri

/**
 * Null if no stream opens or it can't be read; loads the whole file into memory.
 */
internal fun readUriBytes(context: Context, uri: Uri): ByteArray? = com.talterel.nexora20.ui.hop.readUriBytes(context, uri)
