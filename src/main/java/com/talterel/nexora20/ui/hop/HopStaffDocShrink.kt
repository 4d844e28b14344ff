package com.talterel.nexora20.ui.hop

/** Shrinks raw staff document photo bytes with the product-photo shrinker. */
internal suspend fun shrinkStaffDocPhoto(raw: ByteArray): ByteArray? = HopProductPhotoApi.shrink(raw)
