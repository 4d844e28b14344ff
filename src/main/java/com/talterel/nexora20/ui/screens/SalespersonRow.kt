package com.talterel.nexora20.ui.screens

/**
 * Every field defaults to an empty string, so SalespersonRow() gives a blank row.
 */
internal data class SalespersonRow(
    val name: String = "",
    val pct: String = "",
    val kind: String = "",
)
