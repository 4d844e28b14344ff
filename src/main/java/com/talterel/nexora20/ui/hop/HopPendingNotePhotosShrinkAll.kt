package com.talterel.nexora20.ui.hop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shrinking runs on Default; results keep input order, one per photo.
 */
internal suspend fun shrinkAllPhotos(raws: List<ByteArray>) = withContext(Dispatchers.Default) {
    raws.map { HopProductPhotoApi.shrink(it) }
}
