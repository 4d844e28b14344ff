package com.talterel.nexora20.ui.util

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Swipe horizontally on a child area to report a page delta (-1 back, +1 forward) once past [thresholdPx]. */
fun Modifier.horizontalPageSwipe(
    enabled: Boolean = true,
    thresholdPx: Float = 96f,
    onPageDelta: (delta: Int) -> Unit
): Modifier = if (!enabled) this else pointerInput(thresholdPx, onPageDelta) {
    // The total is kept per drag and reset on start, end and cancel, so a cancelled drag never
    // counts toward the next one.
    var totalDrag = 0f
    // Detection restarts when thresholdPx or onPageDelta changes, because both are pointerInput
    // keys.
    detectHorizontalDragGestures(
        onDragStart = { totalDrag = 0f },
        onDragEnd = {
        when {
            // A rightward drag is positive and means back. The threshold must be strictly
            // exceeded, so a drag of exactly 96px reports nothing.
            totalDrag > thresholdPx -> onPageDelta(-1)
            totalDrag < -thresholdPx -> onPageDelta(1)
        }
        totalDrag = 0f
        },
        onDragCancel = { totalDrag = 0f },
        onHorizontalDrag = { change, dragAmount ->
        change.consume()
        totalDrag += dragAmount
        }
    )
}

/** Height of a preview viewport showing [visibleRows] rows of [rowHeight] each. */
fun nestedPreviewViewportHeight(
    visibleRows: Int = 5,
    rowHeight: Dp = 52.dp
): Dp = rowHeight * visibleRows
