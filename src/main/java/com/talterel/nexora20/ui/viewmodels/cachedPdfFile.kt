package com.talterel.nexora20.ui.viewmodels

import java.io.File

/**
 * Returns the path only when hasPdf is true, otherwise null.
 */
fun CloudSettingsViewModel.cachedPdfFile(userId: Long, fileId: String): File? =
    deps.gdriveFileCache.pdfCacheFile(userId, fileId).takeIf { deps.gdriveFileCache.hasPdf(userId, fileId) }
