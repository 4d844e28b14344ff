package com.talterel.nexora20.ui.hop

private class HopNoteAddJpgShrink(
    private val raw: ByteArray,
) {
    /**
     * Note photos reuse the product photo shrink.
     */
    suspend operator fun invoke(): ByteArray = HopProductPhotoApi.shrink(raw)
}
