package com.talterel.nexora20.ui.hop

private class HopNotePickJpgShrink(
    private val raw: ByteArray,
) {
    /**
     * Picked photos go through the same product photo shrink.
     */
    suspend operator fun invoke(): ByteArray = HopProductPhotoApi.shrink(raw)
}
