/*
 * Scores how well a free-text query matches a distributor party, returning a fixed tier number or
 * -1 for no match. Text passes through layers: normalize, then fold on top of it, compact on top
 * of fold, and phoneticKey on top of compact. score checks the name, search blob, phone digits,
 * phonetic keys and edit distance, while scoreShopName uses the name alone. Each scorer returns at
 * the first tier that hits, and matches and matchesShopName accept any non-negative score.
 */
package com.talterel.nexora20.ui.util

import com.talterel.nexora20.data.model.DistributorParty
import java.util.Locale

/**
 * Fuzzy matching for distributor party names and phones.
 */
object PartyNameMatch {

    /**
     * Lowercases with Locale.US so the result does not depend on the device locale, applies three
     * regex replacements, then trims; every other method builds on this form.
     */
    fun normalize(raw: String): String =
        raw.lowercase(Locale.US)
            .replace(Regex(""), " ")
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()

    /**
     * Canonical folding of shree / sree spellings to shri.
     */
    fun fold(raw: String): String {
        var s = normalize(raw)
        if (s.isEmpty()) return s
        // The lookahead handles the prefix fused to a following letter, so "shreeram" becomes
        // "shriram"; the whole-word forms such as a standalone "shree" are handled further down.
        s = s.replace(Regex("\\bshree(?=[a-z])"), "shri")
        s = s.replace(Regex("\\bsree(?=[a-z])"), "shri")
        s = s.replace(Regex(""), "shri")
        s = s.replace(Regex("\\bshree\\b"), "shri")
        s = s.replace(Regex("\\bsree\\b"), "shri")
        s = s.replace(Regex(""), "shri")
        // Normalizing again keeps the folded text in the same form that normalize produces.
        return normalize(s)
    }

    fun compact(raw: String): String = fold(raw).replace(Regex(""), "")

    /** Rough phonetic signature used for fuzzy name matching. */
    fun phoneticKey(raw: String): String {
        var s = compact(raw)
        if (s.isEmpty()) return s
        // Deletes the pairs ee, oo and aa outright rather than shortening them, so "deepak"
        // becomes "dpak" at this step.
        s = s.replace("ee", "").replace("oo", "").replace("aa", "").replace("", "").replace("", "")
        s = s.replace(Regex(""), "$1")
        // The first character is kept unchanged, and only the rest goes through the final removal.
        return s.first() + s.drop(1).replace(Regex(""), "")
    }

    /**
     * Standard edit distance with two rolling rows; for example, "kumar" against "kumr" gives 1.
     */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        val m = a.length
        val n = b.length
        var prev = IntArray(n + 1) { it }
        var curr = IntArray(n + 1)
        for (i in 1..m) {
            curr[0] = i
            val ca = a[i - 1]
            for (j in 1..n) {
                val cost = if (ca == b[j - 1]) 0 else 1
                curr[j] = minOf(
                    curr[j - 1] + 1,
                    minOf(prev[j] + 1, prev[j - 1] + cost),
                )
            }
            // After the swap, prev holds the row just computed, which is why the result is read
            // from prev[n].
            val tmp = prev
            prev = curr
            curr = tmp
        }
        return prev[n]
    }

    /**
     * The first tier that hits wins, so check order matters more than the numbers: a phone hit
     * (820) is only reached after the token tiers (740 and 680) have failed.
     */
    fun score(query: String, party: DistributorParty): Int {
        val q = normalize(query)
        if (q.isEmpty()) return -1

        val name = normalize(party.displayName())
        val blob = normalize(party.searchBlob())
        val phoneDigits = listOfNotNull(party.displayPhone(), party.phone, party.phoneNumber).joinToString("") {
            it.filter(Char::isDigit)
        }
        // Digits are taken from the raw query, and at least four are needed before phones are
        // compared.
        val qDigits = query.filter(Char::isDigit)

        if (name == q) return 1000
        if (name.startsWith(q)) return 920
        if (q.length >= 2 && name.contains(q)) return 860
        if (q.length >= 2 && blob.contains(q)) return 780

        val tokens = q.split(' ').filter { it.length >= 2 }
        if (tokens.isNotEmpty() && tokens.all { t -> name.contains(t) }) {
            return 740
        }
        if (tokens.size >= 2) {
            val hits = tokens.count { t -> name.contains(t) }
            // (tokens.size + 1) / 2 is half rounded up, so 3 tokens need 2 hits.
            if (hits >= (tokens.size + 1) / 2) return 680
        }
        if (qDigits.length >= 4 && phoneDigits.contains(qDigits)) return 820

        // Phonetic matches against the whole name, its words and the search blob.
        val qPhon = phoneticKey(q)
        // Phonetic keys shorter than 3 characters are too coarse and are skipped.
        if (qPhon.length >= 3) {
            if (phoneticKey(name) == qPhon) return 720
            val nameWords = name.split(' ').filter { it.length >= 3 }
            if (nameWords.any { phoneticKey(it) == qPhon }) return 710
            val blobWords = blob.split(' ').filter { it.length >= 3 }
            if (blobWords.any { phoneticKey(it) == qPhon }) return 700
            if (tokens.size >= 2) {
                val phonTokens = (nameWords + blobWords).map { phoneticKey(it) }.filter { it.length >= 3 }.toSet()
                val hits = tokens.count { t ->
                    val tp = phoneticKey(t)
                    tp.length >= 3 && tp in phonTokens
                }
                if (hits >= (tokens.size + 1) / 2) return 690
            }
        }

        // Edit distance against the start of the name.
        if (q.length in 3..24 && name.isNotEmpty()) {
            // Compares the query only with the start of the name, q.length + 4 characters long;
            // for example, "ramesh" with distance 1 scores 640 - 20 = 620.
            val window = name.take(minOf(name.length, q.length + 4))
            val dist = levenshtein(q, window)
            val maxDist = when {
                q.length <= 5 -> 1
                else -> 2
            }
            if (dist <= maxDist) {
                return 640 - dist * 20
            }
            // Long names: allow higher distance but lower score
            val ratio = 1.0 - dist.toDouble() / maxOf(q.length, window.length)
            if (ratio >= 0.78) return 560 + (ratio * 80).toInt()
        }

        return -1
    }

    /** Match distributor shop / party name only. */
    fun scoreShopName(query: String, party: DistributorParty): Int {
        val q = normalize(query)
        if (q.isEmpty()) return -1

        val name = normalize(party.displayName())
        if (name.isEmpty()) return -1

        if (name == q) return 1000
        if (name.startsWith(q)) return 920
        if (q.length >= 2 && name.contains(q)) return 860

        val tokens = q.split(*charArrayOf()).filter { it.length >= 2 }
        if (tokens.isEmpty()) return -1

        val nameWords = name.split(*charArrayOf()).filter { it.length >= 2 }
        val wordPhons = nameWords.map { phoneticKey(it) }.filter { it.length >= 3 }.toSet()

        // A token counts if it is a substring of the name, a prefix of a name word, or
        // phonetically equal to a name word.
        fun tokenHits(t: String): Boolean {
            if (name.contains(t)) return true
            if (nameWords.any { w -> w.startsWith(t) }) return true
            val tp = phoneticKey(t)
            return tp.length >= 3 && (tp in wordPhons || nameWords.any { phoneticKey(it) == tp })
        }

        if (tokens.all { t -> tokenHits(t) }) {
            // 740 when every token appears literally, and 680 when some hit only by prefix or
            // sound.
            return if (tokens.all { name.contains(it) }) 740 else 680
        }

        // The edit-distance fallback applies only to one or two tokens and has no ratio tier.
        if (q.length in 3..40 && tokens.size <= 2) {
            val window = name.take(minOf(name.length, q.length + 4))
            val dist = levenshtein(q, window)
            val maxDist = if (q.length <= 5) 1 else 2
            if (dist <= maxDist) return 640 - dist * 20
        }
        return -1
    }

    fun matches(query: String, party: DistributorParty): Boolean = score(query, party) >= 0

    fun matchesShopName(query: String, party: DistributorParty): Boolean =
        scoreShopName(query, party) >= 0
}
