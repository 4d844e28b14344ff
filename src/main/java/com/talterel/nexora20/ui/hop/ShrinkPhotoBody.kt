package com.talterel.nexora20.ui.hop

/** Shrinks a supplier-bill photo with the same shrinker as product photos. */
suspend fun shrinkPhotoBody(raw: ByteArray): ByteArray = HopProductPhotoApi.shrink(raw)
