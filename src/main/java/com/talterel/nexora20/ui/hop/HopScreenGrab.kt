package com.talterel.nexora20.ui.hop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

// One-tap "screen capture": grab the currently composed screen as a Bitmap by
// drawing the root view on demand.

object HopScreenGrab {

    /** Renders the activity's root view into a Bitmap. Null if not possible. */
    fun of(view: View): Bitmap? = try {
        // Uses the root view, so the whole window is captured, not just the given view.
        val root = view.rootView
        // Before layout the size is zero, and createBitmap rejects zero dimensions.
        if (root.width <= 0 || root.height <= 0) {
            null
        } else {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            bmp
        }
    } catch (_: Throwable) {
        // Any failure, including running out of memory for a large bitmap, gives null.
        null
    }

}
