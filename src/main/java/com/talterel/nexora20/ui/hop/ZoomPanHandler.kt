package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pinch-zoom (1×–6×) + pan-when-zoomed. */
internal fun zoomPanHandler(scale: MutableState<Float>, off: MutableState<Offset>): PointerInputEventHandler {
    val s: MutableState<Float> = scale
    val o: MutableState<Offset> = off
    return PointerInputEventHandler {
        detectTransformGestures(false) { _: Offset, pan: Offset, zoom: Float, _: Float ->
                s.value = (s.value * zoom).coerceIn(1f, 6f)
                // At 1× pan resets to zero; when zoomed, drag deltas accumulate.
                o.value = if (s.value == 1f) Offset.Zero else o.value + pan
    } }
}
