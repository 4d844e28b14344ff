package com.talterel.nexora20.ui.hop

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/*
 * Shared primitives for the Work module screens: the colour palette, confirmation
 * texts, forgiving JSON field readers, date and money formatters and a
 * linked-record button.
 */

//  Palette, with the semantic accents for status.
val WK_INK = Color(0xFF0F172A)
val WK_MUTED = Color(0xFF64748B)
val WK_LINE = Color(0xFFE2E8F0)
val WK_RED = Color(0xFFB91C1C)
val WK_GREEN = Color(0xFF047857)
val WK_AMBER = Color(0xFFB45309)
val WK_NAVY = Color(0xFF1E3A8A)

private val CONFIRM = mapOf(
    "delete" to "Delete this task? It cannot be brought back.",
    "withdraw" to "Withdraw this request? The approver will not see it any more.",
    "cancel" to "Cancel this? It cannot be undone.",
)

//  JSON reading, forgiving of loosely-typed values
fun JsonObject.ws(k: String): String =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/**
 * Reads through the string and a double so "12", "12.0" and 12.9 all give a value. The fraction is
 * cut toward zero, so "12.9" gives 12. Returns null when the key is absent, not a primitive or not
 * numeric.
 */
fun JsonObject.wl(k: String): Long? {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return null
    return el.asString?.toDoubleOrNull()?.toLong()
}

/**
 * An absent or non-numeric value reads as 0.0, the same as a real zero.
 */
fun JsonObject.wd(k: String): Double {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return 0.0
    return el.asString?.toDoubleOrNull() ?: 0.0
}

fun JsonObject.wb(k: String): Boolean {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return false
    return runCatching { el.asBoolean }.getOrElse { el.asString == "1" }
}

fun JsonObject.wlist(k: String): List<JsonObject> =
    (get(k)?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject else null }
        .orEmpty()

/** Indian rupee amount with no fraction digits. */
fun wkInr(v: Double): String {
    // Indian grouping with rounding, so 1234567.4 gives "₹12,34,567".
    val f = NumberFormat.getNumberInstance(Locale("en", "IN"))
    f.maximumFractionDigits = 0
    return "₹" + f.format(v)
}

/** The date part of an ISO timestamp, formatted by [HopDocLayout.vyaparDate]; the raw date part when it does not parse. */
fun wkDate(iso: String): String {
    // Keeps the leading yyyy-MM-dd of a timestamp. Parsing only checks that part is a valid date.
    // Any failure, including one in the formatter, returns that part unchanged.
    val day = iso.take(10)
    return try {
        LocalDate.parse(day)
        HopDocLayout.vyaparDate(day)
    } catch (_: Throwable) {
        day
    }
}

/**
 * A button that opens a linked record via [HopWorkNav]. Renders nothing when the
 * id is missing, the type is blank or [HopWorkNav] cannot open the type.
 */
@Composable
fun HopOpenLinked(type: String, id: Long?, label: String = "Open record") {
    if (id == null || type.isBlank() || !HopWorkNav.canOpen(type)) return
    OutlinedButton(onClick = { HopWorkNav.open(type, id) }) { Text(label) }
}

private fun JsonObject.fieldList(): List<JsonObject> =
    (get("fields")?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject else null }.orEmpty()
