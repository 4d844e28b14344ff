package com.talterel.nexora20.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Nexora prism palette. */
private val PRISM_A = Color(0xFFA5F3FC) // light cyan
private val PRISM_B = Color(0xFF38BDF8) // sky blue
private val PRISM_C = Color(0xFF6366F1) // indigo

/** Maps a 0–64 prism-space point to canvas coords. */
private fun DrawScope.pt(w: Float, x: Float, y: Float): Offset =
    Offset(x / 64f * w, y / 64f * w)

/**
 * The Nexora prism mark, drawn in Compose:
 * a beveled-hexagon frame stroked in the cyan→sky→indigo prism gradient,
 * light tick marks, a gradient-stroked "N", and a four-point spark that
 * twinkles when [twinkle] is true.
 */
@Composable
fun NexoraPrismMark(
    size: Dp,
    modifier: Modifier = Modifier,
    twinkle: Boolean = true,
) {
    // The transition runs even when twinkle is false; spark is then ignored.
    val t = rememberInfiniteTransition(label = "prism")
    val spark by t.animateFloat(
        initialValue = 1f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "spark",
    )

    Canvas(modifier = modifier.size(size)) {
        // Only the width is read, and pt scales both axes by it, so the mark relies on the square
        // canvas from size(size); a non-square canvas would distort it rather than stretch it.
        val w = this.size.width
        // The frame and the N share one brush, so their gradients line up along the 10→54
        // diagonal.
        val prism = Brush.linearGradient(
            listOf(PRISM_A, PRISM_B, PRISM_C),
            start = pt(w, 10f, 10f),
            end = pt(w, 54f, 54f),
        )

        // Beveled hexagon frame
        val hex = Path().apply {
            val pts = listOf(
                pt(w, 32f, 5f), pt(w, 55f, 18.5f), pt(w, 55f, 45.5f),
                pt(w, 32f, 59f), pt(w, 9f, 45.5f), pt(w, 9f, 18.5f),
            )
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
            close()
        }
        // faint prism-tinted glass body
        drawPath(
            hex,
            brush = Brush.linearGradient(
                listOf(PRISM_B.copy(alpha = 0.18f), PRISM_C.copy(alpha = 0.06f)),
                start = pt(w, 12f, 8f),
                end = pt(w, 52f, 56f),
            ),
        )
        // w·0.03125 equals a 2-unit stroke in the 64-unit space, e.g. 2px at w = 64.
        drawPath(hex, brush = prism, style = Stroke(width = w * 0.03125f))

        // Faint tick marks
        val ticks = listOf(
            pt(w, 32f, 5f) to pt(w, 32f, 17f),
            pt(w, 55f, 45.5f) to pt(w, 44f, 39f),
            pt(w, 9f, 45.5f) to pt(w, 20f, 39f),
        )
        ticks.forEach { (a, b) ->
            drawLine(
                color = Color(0xFF7DD3FC).copy(alpha = 0.25f),
                start = a,
                end = b,
                strokeWidth = w * 0.01875f,
                cap = StrokeCap.Round,
            )
        }

        // The N
        val n = Path().apply {
            // The N starts at (21, 43), which is also where the core dot is centered.
            moveTo(pt(w, 21f, 43f).x, pt(w, 21f, 43f).y)
            lineTo(pt(w, 21f, 21f).x, pt(w, 21f, 21f).y)
            lineTo(pt(w, 43f, 43f).x, pt(w, 43f, 43f).y)
            lineTo(pt(w, 43f, 21f).x, pt(w, 43f, 21f).y)
        }
        // w·0.075 is a 4.8-unit stroke.
        drawPath(
            n,
            brush = prism,
            style = Stroke(width = w * 0.075f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // Spark node with four-point glint
        val s = if (twinkle) spark else 1f
        // The spark sits just above the N's final point at (43, 21).
        val c = pt(w, 43f, 20f)
        // The radius is 5.5 of the 64 units at full size, scaled by s down to about 3.
        val r = w * 0.0859375f * s
        val star = Path().apply {
            // four-point glint
            moveTo(c.x, c.y - r)
            // The inner vertices sit 0.26·r along each diagonal, which pinches the shape into a
            // thin four-point star.
            lineTo(c.x + r * 0.26f, c.y - r * 0.26f)
            lineTo(c.x + r, c.y)
            lineTo(c.x + r * 0.26f, c.y + r * 0.26f)
            lineTo(c.x, c.y + r)
            lineTo(c.x - r * 0.26f, c.y + r * 0.26f)
            lineTo(c.x - r, c.y)
            lineTo(c.x - r * 0.26f, c.y - r * 0.26f)
            close()
        }
        // With s in 0.55..1, alpha runs from 0.82 to 1.0, so the glint dims as it shrinks.
        drawPath(star, color = Color.White.copy(alpha = if (twinkle) 0.6f + 0.4f * s else 1f))

        // small core dot
        drawCircle(
            color = Color(0xFF67E8F9),
            radius = w * 0.04375f,
            center = pt(w, 21f, 43f),
        )
    }
}

/**
 * A small circular Nexora avatar with a slowly revolving dashed orbit ring
 * around the prism mark on a dark disc — the same orbital motif as the Talk
 * button, kept subtle.
 */
@Composable
fun NexoraPrismAvatar(size: Dp = 34.dp, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "orbit")
    val turn by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "turn",
    )
    Box(
        modifier = modifier
            .size(size)
            .background(Color(0xFF0E1526), CircleShape)
            .border(1.dp, PRISM_B.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The dashes make the rotation visible, since a solid circle would look unchanged. The 0.9
        // factor keeps the stroke inside the canvas.
        Canvas(Modifier.fillMaxSize().rotate(turn)) {
            drawCircle(
                color = PRISM_B.copy(alpha = 0.7f),
                radius = this.size.minDimension / 2f * 0.9f,
                style = Stroke(
                    width = 1.2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)),
                ),
            )
        }
        // At 0.66 of the size, the mark's half-width of 0.33 fits inside the 0.45 ring radius.
        NexoraPrismMark(size = size * 0.66f)
    }
}

/**
 * The Talk-to-Nexora trigger: a dark glass sphere wrapped in a slow dashed
 * orbit ring with a soft pulsing halo, centering the prism mark. When
 * [listening] is true the halo and rim turn rose and the button grows slightly.
 */
@Composable
fun NexoraPrismTalkButton(
    listening: Boolean,
    modifier: Modifier = Modifier,
) {
    val t = rememberInfiniteTransition(label = "talk")
    val turn by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "turn",
    )
    val halo by t.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.22f,
        animationSpec = infiniteRepeatable(tween(2200), RepeatMode.Restart),
        label = "ring",
    )
    // This shares halo's 2200ms Restart timing, so the disc fades from 0.2 to 0 effective alpha
    // (after the 0.4 factor) as it grows, and both jump back together.
    val haloAlpha by t.animateFloat(
        initialValue = 0.5f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(2200), RepeatMode.Restart),
        label = "ringA",
    )

    val glow = if (listening) Color(0xFFFB7185) else PRISM_B

    // The halo's scale only affects drawing, so at 1.22 the 128dp disc is drawn about 156dp wide,
    // past this 132dp box, without changing layout.
    Box(
        modifier = modifier.size(132.dp).scale(if (listening) 1.05f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // outward pulse halo
        Box(
            modifier = Modifier
                .size(128.dp)
                .scale(halo)
                .background(glow.copy(alpha = haloAlpha * 0.4f), CircleShape),
        )

        // dark glass sphere + dashed orbit + the prism mark
        Box(
            modifier = Modifier
                .size(128.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF131C31), Color(0xFF0B1120), Color(0xFF070B14)),
                    ),
                    CircleShape,
                )
                .border(1.dp, glow.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // revolving dashed orbit
            Canvas(Modifier.size(112.dp).rotate(turn)) {
                // The stroke width and dash lengths are in pixels, not dp, so the ring's look
                // varies with screen density.
                drawCircle(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFF67E8F9), PRISM_C.copy(alpha = 0.1f)),
                    ),
                    radius = size.minDimension / 2f * 0.9f,
                    style = Stroke(
                        width = 2.4f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(28f, 16f, 8f, 16f)),
                    ),
                )
            }
            NexoraPrismMark(size = 80.dp)
        }
    }
}

/**
 * Five animated voice bars with staggered delays.
 */
@Composable
fun NexoraWaveBars(modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "wave")
    Row(
        modifier = modifier.height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is fixed at five, so the animateFloat calls stay in the same order across
        // recompositions. The delays set each bar's phase.
        listOf(0, 150, 300, 450, 200).forEachIndexed { i, delay ->
            val h by t.animateFloat(
                initialValue = 6f,
                targetValue = 22f,
                animationSpec = infiniteRepeatable(
                    tween(425, delayMillis = delay),
                    RepeatMode.Reverse,
                ),
                label = "bar$i",
            )
            // The height runs from 6 to 22dp, within the 28dp row.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(h.dp)
                    .background(if (i % 2 == 0) PRISM_B else Color(0xFF67E8F9), RoundedCornerShape(50)),
            )
        }
    }
}
