package com.talterel.nexora20.ui.hop

/**
 * pct is kept as unparsed text; kind is nullable and defaults to null.
 */
data class HeldSalesperson(
    val name: String = "", val pct: String = "", val kind: String? = null
)
