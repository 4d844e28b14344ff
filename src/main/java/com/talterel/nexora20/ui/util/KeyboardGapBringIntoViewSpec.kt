package com.talterel.nexora20.ui.util

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import kotlin.math.abs

/**
 * BringIntoViewSpec that leaves a small visual gap above keyboard when focused fields are revealed.
 */
@OptIn(ExperimentalFoundationApi::class)
class KeyboardGapBringIntoViewSpec(
    private val extraPx: Float
) : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float
    ): Float {
        // Shrinking the container by extraPx keeps the revealed field extraPx above the bottom
        // edge. The floor of 1 stops a large extraPx from making it zero or negative.
        val effectiveContainer = (containerSize - extraPx).coerceAtLeast(1f)
        val trailingEdge = offset + size
        // No scroll is needed when the item fits fully, or when it is larger than the view and
        // already spans it.
        val inView = (offset >= 0f && trailingEdge <= effectiveContainer) ||
            (offset < 0f && trailingEdge > effectiveContainer)
        if (inView) return 0f

        val distanceToStart = offset
        val distanceToEnd = trailingEdge - effectiveContainer
        // Returns the smaller of the two moves. A negative value scrolls toward the start.
        return if (abs(distanceToStart) < abs(distanceToEnd)) distanceToStart else distanceToEnd
    }
}
