package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Pinch-to-zoom and pan handling for a note photo. Pan is only applied while
 * zoomed in and is clamped so the image cannot be dragged past its edges;
 * events are consumed only while pinching or zoomed.
 */

internal suspend fun AwaitPointerEventScope.zoomableNoteGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // Starts even if another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pinching = event.changes.count { it.pressed } > 1
        // The 1.01 margin treats float drift near 1 as unzoomed, so single-finger drags stay
        // unconsumed for other handlers.
        if (pinching || scale.value > 1.01f) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            // Each side overhangs by half the extra size: a 400-wide image at scale 3 can pan
            // ±400.
            val maxPanX = size.width * (scale.value - 1f) / 2f
            val maxPanY = size.height * (scale.value - 1f) / 2f
            offset.value =
                if (scale.value <= 1.01f) Offset.Zero
                else Offset(
                    x = (offset.value.x + pan.x).coerceIn(-maxPanX, maxPanX),
                    y = (offset.value.y + pan.y).coerceIn(-maxPanY, maxPanY),
                )
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
