package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

val FC_INK = Color(0xFF0F172A)
val FC_MUTED = Color(0xFF64748B)
val FC_RED = Color(0xFFB91C1C)

@Composable
private fun BalanceLine(days: List<JsonObject>) {
    if (days.size < 2) return
    val vals = days.map { it.n("balance") }
    // The range always includes zero so the baseline fits on the canvas; balances 40 and 120 give
    // lo 0, hi 120.
    val lo = minOf(vals.min(), 0.0)
    val hi = maxOf(vals.max(), 0.0)
    // Span is zero only when every balance is zero; 1.0 keeps y() from dividing by zero.
    val span = (hi - lo).takeIf { it > 0 } ?: 1.0
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(70.dp)) {
        // Maps a balance onto the canvas height, with lo at the bottom edge.
        fun y(v: Double) = (size.height * (1 - (v - lo) / span)).toFloat()
        val step = if (vals.size > 1) size.width / (vals.size - 1) else 0f
        val path = Path()
        vals.forEachIndexed { i, v ->
            val x = step * i
            if (i == 0) path.moveTo(x, y(v)) else path.lineTo(x, y(v))
        }
        // With lo at zero, y(0.0) is the bottom edge, so the baseline is drawn only below zero.
        if (lo < 0) {
            drawLine(Color(0x335A6B60), Offset(0f, y(0.0)), Offset(size.width, y(0.0)), strokeWidth = 2f)
        }
        drawPath(path, color = FC_INK, style = Stroke(width = 4f, cap = StrokeCap.Round))
    }
}
