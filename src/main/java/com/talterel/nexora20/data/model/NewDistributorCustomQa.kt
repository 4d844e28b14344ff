package com.talterel.nexora20.data.model

/**
 * Both default to empty strings; JSON keys match the property names.
 */
data class NewDistributorCustomQa(
    val question: String = "",
    val answer: String = "",
)
