package com.talterel.nexora20.ui.viewmodels

import java.io.File

/**
 * Saves the bytes first, then returns the cache file for the same userId and fileId.
 */
internal fun CloudSettingsViewModel.cachePdfFile(userId: Long?, fileId: String, bytes: ByteArray): File {
    deps.gdriveFileCache.savePdf(userId ?: 0L, fileId, bytes)
    return deps.gdriveFileCache.pdfCacheFile(userId ?: 0L, fileId)
}
