package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Double-tap toggles fit (1×) ⇄ zoomed (2.5×), resetting pan. */
internal fun tapZoomHandler(scale: MutableState<Float>, off: MutableState<Offset>): PointerInputEventHandler {
    val s: MutableState<Float> = scale
    val o: MutableState<Offset> = off
    return PointerInputEventHandler {
        detectTapGestures(onDoubleTap = {
                if (s.value > 1f) {
                    s.value = 1f; o.value = Offset.Zero
                } else {
                    s.value = 2.5f
                }
    })
    }
}
