package com.talterel.nexora20.ui.util

/**
 * Up to three initials for a firm/company tile, taken from its name words
 * (stray joiners like "and"/"Pvt"/"Ltd" skipped). Falls back to [fallback].
 */
object FirmInitials {
    private val skip = setOf(
        "and", "of", "the", "pvt", "private", "ltd", "limited",
        "llp", "co", "m/s", "ms",
    )

    fun of(name: String?, fallback: String = "N"): String {
        val words = (name ?: "").trim()
            .split(Regex("[\\s._\\-/,&()]+"))
            .filter { it.isNotBlank() }
        // A name of only skipped words, like "The Co", keeps them all instead of emptying.
        val kept = words.filter { it.lowercase() !in skip }
            .ifEmpty { words }
        val initials = kept.mapNotNull { it.firstOrNull { c -> c.isLetterOrDigit() }?.uppercaseChar() }
            .take(3)
            .joinToString("")
        // Null, blank or symbol-only names get [fallback].
        return initials.ifBlank { fallback }
    }
}
