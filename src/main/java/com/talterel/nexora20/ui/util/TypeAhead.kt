package com.talterel.nexora20.ui.util

/**
 * Shared, forgiving type-ahead matching for customer/person fields.
 *
 *  - case-insensitive substring (not prefix-only)
 *  - honorific/prefix-insensitive: "Shree Name" == "Name"
 *  - multi-token AND: every typed word must match somewhere
 *  - ranked: prefix > word-start > contains, then shorter names first
 */
object TypeAhead {

    /**
     * Strips one leading honorific, optionally dotted, only when whitespace follows: "Shree Name"
     * becomes "Name".
     */
    private val lead = Regex("^(shri|shree|sri|smt|mr|mrs|ms|m/s|messrs)\\.?\\s+", RegexOption.IGNORE_CASE)

    private fun norm(s: String): String =
        s.trim().replace(lead, "").lowercase()

    /**
     * @param query raw text the user typed
     * @param fields returns the searchable fields for an item (name, subtitle, gstin…)
     * @param items source list
     * @param limit max suggestions
     */
    fun <T> rank(
        query: String,
        items: List<T>,
        limit: Int = 30,
        fields: (T) -> List<String?>,
    ): List<T> {
        val q = norm(query)
        // A blank or honorific-only query returns the first items in source order, unranked.
        if (q.isEmpty()) return items.take(limit)
        val tokens = q.split(Regex("\\s+")).filter { it.isNotEmpty() }

        return items.mapNotNull { item ->
            val hay = fields(item).mapNotNull { it?.takeIf { f -> f.isNotBlank() }?.let(::norm) }
            // Items whose fields are all null or blank never match.
            if (hay.isEmpty()) return@mapNotNull null
            // every token must appear somewhere in any field
            if (!tokens.all { tok -> hay.any { it.contains(tok) } }) return@mapNotNull null

            // score by the first field, falling back to a prefix match in any field
            val primary = hay.first()
            val score = when {
                primary.startsWith(q) -> 0
                // Word-start scoring checks only the first token.
                primary.split(' ', '-', '/', '.').any { it.startsWith(tokens.first()) } -> 1
                hay.any { it.startsWith(q) } -> 2
                else -> 3
            }
            // Equal scores rank shorter primary names first; the stable sort keeps source order on
            // full ties.
            Triple(item, score, primary.length)
        }
            .sortedWith(compareBy({ it.second }, { it.third }))
            .take(limit)
            .map { it.first }
    }
}
