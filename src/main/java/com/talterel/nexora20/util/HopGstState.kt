package com.talterel.nexora20.util

/** Offline GST state-code detection from free-text addresses. */
object HopGstState {

    /**
     * These three-digit prefixes are checked before PIN2 and override it, e.g. "403" gives "30"
     * where PIN2 "40" would give "27".
     */
    private val PIN3 = mapOf(
        "246" to "05", "248" to "05", "249" to "05", "262" to "05", "263" to "05",
        "403" to "30", "194" to "38", "160" to "04", "605" to "34", "737" to "11", "744" to "35",
    ) + (500..509).associate { it.toString() to "36" }

    /**
     * Two-digit prefixes absent here, such as "10" or "50", give no PIN match and fall through to
     * name matching.
     */
    private val PIN2 = buildMap {
        put("11", "07")
        put("12", "06"); put("13", "06")
        listOf("14", "15", "16").forEach { put(it, "03") }
        put("17", "02"); put("18", "01"); put("19", "01")
        (20..28).forEach { put(it.toString(), "09") }
        (30..34).forEach { put(it.toString(), "08") }
        (36..39).forEach { put(it.toString(), "24") }
        (40..44).forEach { put(it.toString(), "27") }
        (45..48).forEach { put(it.toString(), "23") }
        put("49", "22"); put("51", "37"); put("52", "37"); put("53", "37")
        (56..59).forEach { put(it.toString(), "29") }
        (60..64).forEach { put(it.toString(), "33") }
        listOf("67", "68", "69").forEach { put(it, "32") }
        (70..74).forEach { put(it.toString(), "19") }
        listOf("75", "76", "77").forEach { put(it, "21") }
        put("78", "18")
    }

    /** Best-effort 2-digit state code from free-text addresses: a 6-digit
     *  PIN (PIN3/PIN2 prefix tables) else longest state-name match
     *  against [states] (id → name pairs). Pass several address texts and
     *  they're pooled. Empty string when undetectable. */
    fun fromAddress(states: List<Pair<String, String>>, vararg texts: String?): String {
        // Null texts are dropped; the rest are joined with a space so a PIN or name can come from
        // any of them.
        val text = texts.filterNotNull().joinToString(" ")
        // Word boundaries reject digit runs longer than six, and only the first six-digit run is
        // used.
        Regex("\\b(\\d{6})\\b").find(text)?.let { pin ->
            val six = pin.groupValues[1]
            (PIN3[six.take(3)] ?: PIN2[six.take(2)])?.let { return it }
        }
        // The text is padded with spaces and non-letters are collapsed, so state names match only
        // as whole words; "&" becomes "and" on both sides.
        val lower = " " + text.lowercase().replace("&", "and").replace(Regex("[^a-z]+"), " ") + " "
        // Longest names are tried first, so a name containing a shorter one wins.
        return states.map { it.first to it.second.lowercase().replace("&", "and").replace(Regex("[^a-z]+"), " ").trim() }
            .sortedByDescending { it.second.length }
            .firstOrNull { lower.contains(" ${it.second} ") }?.first ?: ""
    }
}
