package com.talterel.nexora20.ui.hop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Animated health score ring with the score and its label in the center.
@Composable
private fun HealthRing(score: Int) {
    // The ring starts at 0 and flips the target after 150 ms, so the sweep animates on first
    // composition.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(150); started = true }

    // score 75 animates to 0.75, drawn as 270 degrees. The score is not clamped, so it is expected
    // to lie in 0..100.
    val sweep by animateFloatAsState(
        targetValue   = if (started) score / 100f else 0f,
        animationSpec = tween(1200, easing = FastOutSlowInEasing),
        label         = "ring"
    )
    // 80 and up is green, 50 to 79 amber, and below 50 red.
    val col = when {
        score >= 80 -> Color(0xFF34D399)
        score >= 50 -> Color(0xFFFBBF24)
        else        -> Color(0xFFF87171)
    }

    Box(Modifier.size(76.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(76.dp)) {
            val w = 8.dp.toPx()
            // -90 degrees starts the arcs at 12 o'clock.
            drawArc(Color.White.copy(alpha = 0.15f), -90f, 360f, false, style = Stroke(w, cap = StrokeCap.Round))
            drawArc(col, -90f, sweep * 360f, false, style = Stroke(w, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // Shows the animated value rather than score, so the number counts up with the arc.
            // toInt truncates, so 0.999 shows 99.
            Text("${(sweep*100).toInt()}", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            Text("health", fontSize = 10.sp, color = Color(0xFFC7D2FE))
        }
    }
}
