package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri

// reads the backup file bytes from the URI the user picked
suspend fun readPickedBackup(context: Context, uri: Uri): ByteArray {
    // A null stream throws here, and the whole file is read into memory.
    return context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
