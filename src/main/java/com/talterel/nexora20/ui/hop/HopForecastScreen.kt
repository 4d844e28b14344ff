package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Colour tokens
val FC_INK = Color(0xFF0F172A)
val FC_MUTED = Color(0xFF64748B)
private val FC_LINE = Color(0xFFE2E8F0)
private val FC_GOLD = Color(0xFFF59E0B)
val FC_GREEN = Color(0xFF047857)
val FC_RED = Color(0xFFB91C1C)
val FC_AMBER = Color(0xFFB45309)
val FC_BLUE = Color(0xFF1D4ED8)

// ---------------------------------------------------------------- JSON helpers

fun JsonObject.o(k: String) = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.s(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/**
 * Missing or non-primitive values read as 0.0, but a string that is not a number makes asDouble
 * throw.
 */
fun JsonObject.n(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

/**
 * True for objects, arrays, numbers and booleans; false when the key is missing, JSON null or a
 * blank string.
 */
fun JsonObject.hasVal(k: String) =
    get(k)?.let { !it.isJsonNull && (!it.isJsonPrimitive || !it.asJsonPrimitive.isString || it.asString.isNotBlank()) } == true

/**
 * Non-object elements are dropped, not failed on.
 */
fun JsonObject.list(k: String): List<JsonObject> =
    (get(k)?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

/**
 * The sign is split off so the minus comes before the rupee sign, e.g. -1500.0 gives "-₹1,500";
 * fractions are rounded away.
 */
fun inr(v: Double): String {
    val abs = kotlin.math.abs(v)
    val neg = v < 0
    val nf = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
    return if (neg) "-₹" + nf.format(abs) else "₹" + nf.format(abs)
}

/**
 * Only the first ten characters are parsed, so a time part is ignored; unparseable text is shown
 * unchanged.
 */
private fun niceDate(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMM")) }.getOrElse { iso }

// ---------------------------------------------------------------- composables

@Composable
fun FcCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, FC_LINE),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@Composable
private fun Tag(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.10f)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}

@Composable
fun Note(text: String) {
    // Blank text adds no element, so FcCard's spacing is not spent on it.
    if (text.isNotBlank()) Text(text, color = FC_MUTED, fontSize = 12.sp, lineHeight = 16.sp)
}
