package com.talterel.nexora20.ui.hop

import java.io.File

/** Write bytes to a file. */
suspend fun writeFileBytes(file: File, bytes: ByteArray) {
    // Overwrites any existing content; blocking I/O runs on the caller's dispatcher.
    file.writeBytes(bytes)
}
