package com.talterel.nexora20.ui.viewmodels

import kotlin.io.readBytes

/**
 * The blob cache is checked first; the PDF fallback matches case-insensitively, so "Scan.PDF"
 * qualifies.
 */
fun CloudSettingsViewModel.loadGdriveFileBytes(userId: Long?, fileId: String, fileName: String): ByteArray? {
    deps.gdriveFileCache.loadBlob(userId ?: 0L, fileId, fileName)?.let { return it }
    // No cached blob: PDFs may still be available from the PDF cache.
    if (fileName.lowercase().endsWith(".pdf") && deps.gdriveFileCache.hasPdf(userId ?: 0L, fileId)) {
        return deps.gdriveFileCache.pdfCacheFile(userId ?: 0L, fileId).readBytes()
    }
    return null
}
