package com.talterel.nexora20.ui.viewmodels

/** Cache a file blob. */
private fun CloudSettingsViewModel.saveCatalogueBlob(
    userId: Long?,
    uploadedId: String,
    uploadedName: String,
    bytes: ByteArray
) {
    // userId may be null and is passed to the cache unchanged.
    deps.gdriveFileCache.saveBlob(userId, uploadedId, uploadedName, bytes)
}
