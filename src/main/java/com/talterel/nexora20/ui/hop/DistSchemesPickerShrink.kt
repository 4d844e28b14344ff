package com.talterel.nexora20.ui.hop

// Shrinks the picked photo via HopProductPhotoApi; run off-main on Default.
internal suspend fun distSchemesPickerShrink(raw: ByteArray): ByteArray =
    HopProductPhotoApi.shrink(raw)
