package com.talterel.nexora20.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Reusable press micro-interaction: the element gently shrinks on touch
 * and scales back on release, giving crisp tactile feedback. Apply it to
 * any tappable element instead of rolling a one-off animation.
 *
 *   Modifier.pressScale()  // scale to 0.96 while pressed
 */
@Composable
fun Modifier.pressScale(
    pressedScale: Float = 0.96f,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
): Modifier {
    // Presses are only seen if this same source is passed to the element's clickable; the default
    // remembered source is attached to nothing else.
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "pressScale",
    )
    // Scaling in the graphics layer changes drawing only, so layout size and neighbours stay put.
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}
