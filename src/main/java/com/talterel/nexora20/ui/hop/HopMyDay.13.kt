package com.talterel.nexora20.ui.hop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.FastOutSlowInEasing
import com.google.gson.JsonObject

/* ── Reveal: staggered 3D rotation + fade ── */

@Composable
private fun Reveal(index: Int, content: @Composable () -> Unit) {
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Index is capped at 12, so the stagger never exceeds 840 ms (12 × 70).
        kotlinx.coroutines.delay((index.coerceAtMost(12) * 70L))
        p.animateTo(1f, animationSpec = tween(520, easing = FastOutSlowInEasing))
    }
    androidx.compose.foundation.layout.Box(
        Modifier.graphicsLayer {
            val e = p.value
            alpha = e
            rotationX = (1f - e) * 28f
            translationY = (1f - e) * 36f
            // Scaling by density keeps the tilt's perspective the same across screen densities.
            cameraDistance = 14f * density
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/* ── Day hero: collection health + amount due (overdue + today) ── */

@Composable
private fun DayHero(d: JsonObject) {
    val score = obj(d, "health")?.let { num(it, "score").toInt() }
    val c = obj(d, "collect")
    // A missing "collect" object counts as 0 due.
    val due = (c?.let { num(it, "overdue") } ?: 0.0) + (c?.let { num(it, "today") } ?: 0.0)
    var started by remember { mutableStateOf(false) }
    // Flipping this after the first composition makes the target change from 0 to due, so the
    // amount counts up; a target of due from the start would show it without animating.
    LaunchedEffect(Unit) { started = true }
    val shown by animateFloatAsState(
        targetValue = if (started) due.toFloat() else 0f,
        animationSpec = tween(1100, easing = FastOutSlowInEasing), label = "count",
    )

    val shape = RoundedCornerShape(20.dp)
    Surface(
        Modifier.fillMaxWidth(), shape = shape,
        color = androidx.compose.ui.graphics.Color.Transparent,
    ) {
        dayHeroContent(score, due, c, d, shown)
    }
}
