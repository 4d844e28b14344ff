package com.talterel.nexora20.ui.hop

/** Photos attached to records (staff documents): prepared before they are sent. */
object HopAttachAi {
    /** The photo re-encoded at display size (a JPEG of at most 1280 px a side). */
    fun blurForDisplay(raw: ByteArray): ByteArray = HopProductPhotoApi.shrink(raw)
}
