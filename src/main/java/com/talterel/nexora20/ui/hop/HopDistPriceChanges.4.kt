package com.talterel.nexora20.ui.hop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Canvas drawing helpers for the price history chart.

private fun DrawScope.drawPriceMarker(col: Color) {
    drawCircle(col)
}

private fun DrawScope.drawPriceHistorySeries(
    series: List<Triple<String, Color, List<Double>>>, lo: Double, hi: Double
) {
    val w = size.width; val h = size.height; val pad = 6f
    series.forEach { (_, col, vals) ->
        val pts = vals.mapIndexed { i, v ->
            val x = if (vals.size == 1) 0f else w * i / (vals.size - 1)
            // Maps lo to h-pad and hi to pad, so larger values sit higher; with h=100, a value
            // halfway between gives y=50.
            val y = h - pad - ((v-lo)/(hi-lo)).toFloat()*(h-pad*2); Offset(x, y)
        }
        val path = Path(); pts.forEachIndexed { i, p -> if (i==0) path.moveTo(p.x,p.y) else path.lineTo(p.x,p.y) }
        // Point markers go down first, so the line is drawn over them.
        pts.forEach { p -> drawCircle(col, 5f, center=p) }
        drawPath(path, col, style = Stroke(width=4f))
    }
}
