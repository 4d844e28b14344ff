package com.talterel.nexora20.ui.viewmodels

/**
 * A null userId reaches the cache as 0, which it ignores.
 */
fun CloudSettingsViewModel.saveGdriveFileBlob(userId: Long?, fileId: String, fileName: String, bytes: ByteArray) {
    deps.gdriveFileCache.saveBlob(userId ?: 0L, fileId, fileName, bytes)
}
