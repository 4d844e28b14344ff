package com.talterel.nexora20.ui.hop

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap

/** Turns the image bytes into an ImageBitmap, or null if they can't be decoded. */
suspend fun decodeShot(bytes: ByteArray): androidx.compose.ui.graphics.ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
