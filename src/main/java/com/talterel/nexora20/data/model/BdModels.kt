package com.talterel.nexora20.data.model

import java.util.Locale

fun mailSyncLooksLikePartyName(raw: String): Boolean {
    val t = raw.trim()
    if (t.length < 3) return false
    if (t.contains("@")) return false
    // Reject street/address fragments and mail provider names
    if (Regex(
            """\b(street|st\.|road|rd\.|avenue|ave\.|lane|ln\.|market|gmail|yahoo|hotmail)(?!\w)""",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(t)
    ) {
        return false
    }
    // Short text that starts with a number and contains a bare street word with no dot is treated
    // as an address.
    if (Regex("""^\d{2,6}\s+\w+""").containsMatchIn(t) && t.length < 40 &&
        Regex("""\b(street|st|road|rd|ave|lane|ln|market)\b""", RegexOption.IGNORE_CASE).containsMatchIn(t)
    ) {
        return false
    }
    return true
}

/**
 * Loose match key. For example, "Acme Traders, Pune" becomes "acme traders" because the short tail
 * has no company words. Punctuation runs collapse to single spaces.
 */
fun soListSoftKey(s: String): String {
    var t = s.lowercase(Locale.US).trim()
    if (t.contains(",")) {
        val head = t.substringBefore(",").trim()
        val tail = t.substringAfter(",").trim()
        val tailLooksPlace = tail.length <= 28 && !tail.contains("trad") && !tail.contains("pvt") && !tail.contains("ltd") && !tail.contains("company")
        if (head.length >= 5 && tailLooksPlace) t = head
    }
    t = t.replace(Regex("[^a-z0-9]+"), " ").trim()
    t = t.replace(Regex("\\s+"), " ")
    return t
}
