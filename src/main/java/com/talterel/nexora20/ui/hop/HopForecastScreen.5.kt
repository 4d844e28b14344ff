package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is one part of a larger file-level class. It holds the balance chart drawing,
// the colour mapping for stock flags, and the stock tab screen with its filter chips.
// Members used here but declared in other parts:
//   fun JsonObject.s(k: String): String
//   fun JsonObject.list(k: String): List<JsonObject>
//   fun FcCard(content: @Composable () -> Unit)
//   fun Note(text: String)
//   fun Loaded(token: String, path: String, key: Any, content: @Composable (JsonObject) -> Unit)

// ───────────────────────── balance line ───────────────────────────────────

private fun DrawScope.balanceLineY(lo: Double, span: Double, v: Double): Float =
    size.height - (((v - lo) / span) * size.height).toFloat()

private fun DrawScope.balanceLine(vals: List<Double>, lo: Double, span: Double) {
    val w = size.width
    val stepX = w / (vals.size - 1).toFloat()
    // A dashed guide at zero, then one segment per step,
    // blue where the value is non-negative and red where it is negative.
    drawLine(
        color = FC_LINE,
        start = Offset(0f, balanceLineY(lo, span, 0.0)),
        end = Offset(w, balanceLineY(lo, span, 0.0)),
        strokeWidth = 2f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
    )
    // With fewer than two values the loop never runs and only the zero guide is drawn, so stepX
    // goes unused.
    for (i in 1 until vals.size) {
        // balanceLineY puts lo at the bottom edge and lo + span at the top; with lo = -50, span =
        // 200 and height 100, a value of 0 sits at y = 100 - 25 = 75.
        val y0 = balanceLineY(lo, span, vals[i - 1])
        val y1 = balanceLineY(lo, span, vals[i])
        // The colour follows the segment's end value, so a segment that crosses zero takes the
        // colour of the point it lands on.
        val c = if (vals[i] < 0.0) FC_RED else FC_BLUE
        drawLine(
            color = c,
            start = Offset((i - 1) * stepX, y0),
            end = Offset(i * stepX, y1),
            strokeWidth = 4f,
        )
    }
}

// ───────────────────────── STOCK tab ──────────────────────────────────────

@Composable
private fun StockTab(token: String) {
    // Starts on "buy", so the tab first shows only items that need ordering.
    var show by remember { mutableStateOf("buy") }
    Loaded(token, "/api/v1/hop/forecast/stock", Unit) { s ->
        FcCard {
            Text(s.s("summary"), fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "Policy: up to ${s.s("coverDays")} days of stock · " +
                    s.s("kgNote"),
                color = FC_MUTED, fontSize = 11.sp,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("buy" to "To buy", "nosale" to "No sale", "all" to "All").forEach { (key, label) ->
                FilterChip(selected = show == key, onClick = { show = key },
                    label = { Text(label) })
            }
        }

        // The "buy" flag strings must match the red and amber cases in flagColor exactly, or items
        // drop out of the default view.
        val all = s.list("items")
        val filtered = when (show) {
            "buy" -> all.filter { it.s("flag") in setOf("Out of stock", "Order now", "Order soon") }
            "nosale" -> all.filter { it.s("flag") == "No sale" }
            else -> all
        }
        if (filtered.isEmpty()) {
            Text(
                if (show == "buy") "Nothing to buy right now." else "No items here.",
                color = FC_MUTED, fontSize = 13.sp,
            )
        }
        // At most 150 cards are rendered even when the filter matches more.
        filtered.take(150).forEach { item ->
            FcCard {
                Text(item.s("name"), fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp)
                val onHandUnit = item.s("onHandUnit")
                // The leading space is added only when a unit is present, avoiding a trailing gap.
                val unitInfo = if (onHandUnit.isNotBlank()) " $onHandUnit" else ""
                // A missing or unparseable amount counts as 0, which leaves out the "buy" part of
                // the line.
                val buyKg = item.s("buyKgToCover").toDoubleOrNull() ?: 0.0
                Text(
                    "On hand ${item.s("onHand")}$unitInfo · ${item.s("kgPerDay")} ${item.s("unit")}/day" +
                        " · cover ends ${item.s("coverEnd")}" +
                        (if (buyKg > 0)
                            " · buy $buyKg" else ""),
                    color = FC_MUTED, fontSize = 11.sp,
                )
                Text(item.s("flag"), color = flagColor(item.s("flag")),
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Note(s.s("note"))
    }
}

/**
 * Any flag not listed, blank included, shows green.
 */
private fun flagColor(flag: String): Color = when (flag) {
    "Out of stock", "Order now" -> FC_RED
    "Order soon" -> FC_AMBER
    "No sale" -> FC_MUTED
    else -> FC_GREEN
}

// ───────────────────────── shared bits ───────────────────────────────────

private val FC_MUTED = Color(0xFF64748B)
private val FC_LINE = Color(0xFFE2E8F0)      // dashed zero guide
private val FC_GREEN = Color(0xFF047857)
private val FC_RED = Color(0xFFB91C1C)
private val FC_AMBER = Color(0xFFB45309)
private val FC_BLUE = Color(0xFF1D4ED8)      // balance trace
