/*
 * Used as a Compose DisposableEffect result: on dispose it recycles each bitmap not already
 * recycled, then empties the shared list.
 */
package com.talterel.nexora20.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

/**
 * Recycles every held bitmap on dispose and empties the holder.
 */
class BitmapRecycler(private val bitmapHolder: MutableList<Bitmap>) :
    DisposableEffectResult {
    override fun dispose() {
        bitmapHolder.forEach { bitmap ->
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        bitmapHolder.clear()
    }
}
