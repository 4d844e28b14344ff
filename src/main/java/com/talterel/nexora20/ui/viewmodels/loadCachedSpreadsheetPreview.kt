package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.StorageSpreadsheetPreview

/**
 * Takes the same nullable userId as saveGdriveSpreadsheetPreview; null reaches the cache as 0.
 */
fun CloudSettingsViewModel.loadCachedSpreadsheetPreview(userId: Long?, fileId: String): StorageSpreadsheetPreview? =
    deps.gdriveFileCache.loadSpreadsheetPreview(userId ?: 0L, fileId)
