package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.StorageSpreadsheetPreview

/**
 * Takes the same nullable userId as saveGdriveSpreadsheetPreview, passed through unchanged.
 */
fun CloudSettingsViewModel.loadCachedSpreadsheetPreview(userId: Long?, fileId: String): StorageSpreadsheetPreview? =
    deps.gdriveFileCache.loadSpreadsheetPreview(userId, fileId)
