package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.StorageSpreadsheetPreview

/**
 * Read back through loadCachedSpreadsheetPreview with the same userId and fileId.
 */
fun CloudSettingsViewModel.saveGdriveSpreadsheetPreview(
    userId: Long?,
    fileId: String,
    preview: StorageSpreadsheetPreview
) {
    deps.gdriveFileCache.saveSpreadsheetPreview(userId ?: 0L, fileId, preview)
}
