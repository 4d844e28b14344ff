package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.util.Locale

/** A number field of [o]; 0.0 when missing or not a number. */
internal fun num(o: JsonObject, k: String): Double =
    o[k]?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0

/** A typed amount ("1,200.50" reads as 1200.5); null when blank or not a number. */
internal fun num(text: String): Double? = text.trim().replace(",", "").toDoubleOrNull()

/** A quantity as text: whole numbers without ".0" (12.0 gives "12", 2.5 gives "2.5"). */
internal fun num(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** A yyyy-mm-dd date in the print date format. */
internal fun dmy(raw: String): String = HopDocLayout.vyaparDate(raw)

/** Indian grouping with two decimals, e.g. 1234567.5 gives "12,34,567.50". */
internal val inrA: NumberFormat = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
    minimumFractionDigits = 2; maximumFractionDigits = 2
}

/** A running balance as "₹1,200.00 DR" (zero or more) or "₹1,200.00 CR" (below zero). */
internal fun drCr(v: Double): String = "₹" + inrA.format(kotlin.math.abs(v)) + if (v < 0) " CR" else " DR"

// Account statement and journal colours.
internal val A_INK = Color(0xFF0F172A)
internal val A_MUTED = Color(0xFF64748B)
internal val A_FAINT = Color(0xFF94A3B8)
internal val A_BLUE = Color(0xFF1D4ED8)
internal val A_RED = Color(0xFFB91C1C)

/** One raw material line of a bill of materials: the raw item, its name, qty per piece, and why. */
data class BomLine(val rawProductId: Long, val name: String, val qty: String, val why: String)

/** An object field of [o]; null when missing or not an object. */
internal fun obj(o: JsonObject, k: String): JsonObject? = o.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

/** The text items of array field [k]; empty when missing. */
internal fun strs(o: JsonObject, k: String): List<String> =
    (o.get(k) as? com.google.gson.JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
