package com.talterel.nexora20.ui.hop

internal suspend fun articleMasterAddDialogUpload(token: String, pid: Long?, jpg: ByteArray) {
    // A null pid throws here and is swallowed, so nothing uploads.
    runCatching { HopProductPhotoApi.upload(token, pid!!, jpg) }
    // A failed photo upload is ignored.
}
