package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Draws the price history chart: a line per price field, with one coloured
// swatch and range label per field below it.
@Composable
fun PriceHistoryChart(history: List<JsonObject>) {
    // Insertion order here sets the legend order, and later fields draw on top of earlier ones.
    val fieldColors = mapOf(
        "purchase_price" to Color(0xFF1D4ED8),
        "selling_price"  to Color(0xFF15803D),
        "mrp"            to Color(0xFFD4AF37),
    )
    // Group by field; reverse the order of each group
    val series = fieldColors.keys.mapNotNull { field ->
        val entries = history.filter { it.s("field") == field }.reversed()
        if (entries.isEmpty()) null
        else {
            // Include the first entry's old_value so a single change still gives two points
            val values = buildList {
                entries.first().let { f ->
                    val old = f.dn("old_value")
                    // A null or non-positive old value is skipped, so such a series starts at its
                    // first new value.
                    if (old != null && old > 0) add(old)
                }
                entries.forEach { add(it.d("new_value")) }
            }
            // Fewer than two values cannot form a segment, so that field is left out of both the
            // chart and the legend.
            if (values.size < 2) null
            else Triple(field, fieldColors[field]!!, values)
        }
    }
    if (series.isEmpty()) return

    // All series share one min and max so their lines are comparable on the same vertical scale.
    val allVals = series.flatMap { it.third }
    val minV = allVals.min()
    // When every value is equal, maxV is lifted by one so yOf never divides by zero; the flat line
    // then sits at the bottom edge.
    val maxV = allVals.max().let { if (it == minV) minV + 1.0 else it }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(modifier = Modifier.fillMaxWidth().height(110.dp)) {
            drawHistoryLines(series, minV, maxV, this)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            series.forEach { (field, color, values) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(8.dp).padding(0.dp)) {
                        Canvas(modifier = Modifier.size(8.dp)) {
                            drawCircle(color)
                        }
                    }
                    Text(
                        text = " ${priceFieldLabel(field)} ${rs(values.first())}→${rs(values.last())}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

private fun drawHistoryLines(
    series: List<Triple<String, Color, List<Double>>>,
    minV: Double,
    maxV: Double,
    scope: DrawScope,
) {
    val pad = 14.dp.value          // inset so the newest dot isn't clipped at canvas edge
    val lineWidth = 2.dp.value
    val dotR = 4.dp.value
    val w = scope.size.width - pad * 2
    val h = scope.size.height - pad * 2
    // Points are spaced evenly by index rather than by time; for n = 3, x is pad, pad + w/2 and
    // pad + w.
    fun xOf(i: Int, n: Int) = pad + if (n > 1) (i.toFloat() / (n - 1)) * w else w / 2f
    // Canvas y grows downward, so minV maps to pad + h (bottom) and maxV maps to pad (top).
    fun yOf(v: Double) = pad + h - ((v - minV) / (maxV - minV) * h).toFloat()

    series.forEach { (_, color, values) ->
        val n = values.size
        for (i in 0 until n - 1) {
            scope.drawLine(
                color = color,
                start = Offset(xOf(i, n), yOf(values[i])),
                end   = Offset(xOf(i + 1, n), yOf(values[i + 1])),
                strokeWidth = lineWidth,
            )
        }
        // Latest point dot
        scope.drawCircle(color, dotR, Offset(xOf(n - 1, n), yOf(values.last())))
    }
}
