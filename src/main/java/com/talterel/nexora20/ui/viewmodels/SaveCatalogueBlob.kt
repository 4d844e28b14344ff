package com.talterel.nexora20.ui.viewmodels

/** Cache a file blob. */
internal fun CloudSettingsViewModel.saveCatalogueBlob(
    userId: Long?,
    uploadedId: String,
    uploadedName: String,
    bytes: ByteArray
) {
    // A null userId reaches the cache as 0, which it ignores.
    deps.gdriveFileCache.saveBlob(userId ?: 0L, uploadedId, uploadedName, bytes)
}
