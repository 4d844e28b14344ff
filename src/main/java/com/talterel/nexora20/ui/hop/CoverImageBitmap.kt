package com.talterel.nexora20.ui.hop

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Returns null when the file is missing or undecodable, or when decoding throws.
 */
internal suspend fun CoroutineScope.loadCoverImageBitmap(file: File): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }.getOrNull()
