package com.talterel.nexora20.ui.util

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.R

/**
 * Centre dock button for Ask Nexora: a robot icon inside a gradient ring.
 *
 * Each change of [AskNexoraUi.pulse] spins the ring two full turns over
 * 2.4 s, starting from its current angle.
 */
@Composable
fun NexoraRingButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
) {
    val rotation = remember { Animatable(0f) }
    // Runs on first composition as well, so the ring also spins once when the button appears. A
    // new pulse cancels the running spin and adds 720° to the current angle, so the angle keeps
    // growing rather than resetting.
    LaunchedEffect(AskNexoraUi.pulse.intValue) {
        rotation.animateTo(
            rotation.value + 720f,
            tween(durationMillis = 2400, easing = FastOutSlowInEasing),
        )
    }

    // First and last stops match so the sweep has no visible seam at 0°/360°.
    val ringBrush = Brush.sweepGradient(
        listOf(
            Color(0xFF2DD4BF),
            Color(0xFF3B82F6),
            Color(0xFF7C3AED),
            Color(0xFFA855F7),
            Color(0xFF2DD4BF),
        ).map { it.copy(alpha = 0.8f) },
    )
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Ask Nexora" }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .rotate(rotation.value),
        ) {
            // Here `size` is the Dp parameter, because locals win over DrawScope members, so
            // `this.size` is needed for the canvas bounds. 52 dp gives a stroke of about 2.9 dp.
            val stroke = size.toPx() * 0.055f
            // The radius is inset by half the stroke so the centred stroke stays inside the
            // canvas.
            drawCircle(
                brush = ringBrush,
                radius = this.size.minDimension / 2f - stroke / 2f,
                style = Stroke(width = stroke),
            )
        }
        // 10% padding per side leaves an 80% disc (41.6 dp at 52 dp), just inside the ring.
        Box(
            modifier = Modifier
                .padding(size * 0.10f)
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(0xFF1F2430)),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from the parent's semantics.
            Image(
                painter = painterResource(R.drawable.ic_chatbot_robot),
                contentDescription = null,
                modifier = Modifier.size(size * 0.60f),
            )
        }
    }
}
