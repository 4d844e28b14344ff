package com.talterel.nexora20.data.model

/**
 * A row missing either key reads as an empty label and a zero amount.
 */
data class DocGstRow(
    val label: String = "",
    val amount: Double = 0.0,
)
