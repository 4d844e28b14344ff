package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.util.Locale

/**
 * Rounds to whole rupees with no decimals; digit grouping follows the en-IN locale.
 */
private val inr = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
private val UP   = Color(0xFFDC2626)   // red
private val DOWN = Color(0xFF15803D)   // green

private fun s(o: JsonObject, k: String): String? =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
private fun d(o: JsonObject, k: String): Double =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble ?: 0.0
private fun doubleFieldOrNull(o: JsonObject, k: String): Double? =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble
private fun i(o: JsonObject, k: String): Int =
    o[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asInt ?: 0
private fun arr(o: JsonObject, k: String): List<JsonObject> =
    o[k]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

private fun formatRupees(v: Double): String = "₹" + inr.format(v)
private fun formatVyaparDate(s: String?): String {
    // A null date gives an empty string; only the first ten characters reach vyaparDate, and a
    // null from it also becomes empty.
    s ?: return ""; val ymd = s.take(10)
    return HopDocLayout.vyaparDate(ymd).orEmpty()
}

fun priceFieldLabel(f: String?): String = when (f) {
    "mrp" -> "MRP"
    "selling_price" -> "To retailer"
    "purchase_price" -> "DP"
    else -> f ?: "Price"
}

@Composable
fun PriceChangeBadge(last: JsonObject?) {
    if (last == null) return
    // A missing or null "pct" hides the whole badge rather than showing 0%, which is why this uses
    // the nullable reader and not d().
    val pct = doubleFieldOrNull(last, "pct") ?: return
    // A pct of exactly zero is green for purchase_price but red for every other field, since only
    // pct > 0 counts as a rise.
    val col = changeColor(s(last, "field"), pct)
    Surface(shape = RoundedCornerShape(8.dp), color = col.copy(alpha = 0.12f), border = BorderStroke(1.dp, col.copy(alpha = 0.4f))) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Zero gets ▲ because the test is >= 0; abs() leaves the sign only in the arrow.
            Text("${priceFieldLabel(s(last, "field"))} ${if (pct >= 0) "▲" else "▼"} ${kotlin.math.abs(pct)}%",
                 color = col, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            // A missing "old" or "new" shows as ₹0 because d() defaults to 0.0.
            Text("  ${formatRupees(d(last, "old"))} → ${formatRupees(d(last, "new"))} · ${formatVyaparDate(s(last, "at"))}",
                 style = MaterialTheme.typography.labelSmall)
        }
    }
}

// A rise in the purchase price shows in red; a rise in any other price shows in green.
private fun changeColor(field: String?, pct: Double): Color =
    if (if (field == "purchase_price") !(pct > 0) else pct > 0) DOWN else UP
