package com.talterel.nexora20.ui.viewmodels

/**
 * userId may be null and is passed to the cache unchanged.
 */
fun CloudSettingsViewModel.saveGdriveFileBlob(userId: Long?, fileId: String, fileName: String, bytes: ByteArray) {
    deps.gdriveFileCache.saveBlob(userId, fileId, fileName, bytes)
}
