package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopDocLayout

// Readers for rows that arrive as a JsonElement (repeat bills, utility replies): a missing key or
// a row that is not an object reads as "", 0.0 or an empty list.
internal fun s(o: JsonElement, k: String): String =
    (o as? JsonObject)?.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

internal fun n(o: JsonElement, k: String): Double =
    (o as? JsonObject)?.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0

internal fun arr(o: JsonElement, k: String): List<JsonObject> =
    (o as? JsonObject)?.let { arr(it, k) } ?: emptyList()

internal val X_MUTED = Color(0xFF64748B)
internal val X_GREEN = Color(0xFF047857)
internal val X_AMBER = Color(0xFFB45309)
internal val X_RED = Color(0xFFB91C1C)

/** A yyyy-mm-dd date in the print date format. */
internal fun dmyX(raw: String): String = HopDocLayout.vyaparDate(raw)

internal fun moneyX(v: Double): String = HopDocLayout.money(v)
