package com.talterel.nexora20.data.model

/**
 * Gson matches these property names to JSON keys, so renaming one breaks parsing.
 */
data class UnlinkedPaymentSuggestion(
    val season: String? = null,
    val category: String? = null,
    val outstanding: Double? = null,
    val exact: Boolean? = null
)
