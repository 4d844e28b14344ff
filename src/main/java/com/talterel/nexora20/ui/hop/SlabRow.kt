package com.talterel.nexora20.ui.hop

/**
 * Every field is preformatted display text, not a number.
 */
private data class SlabRow(val a: String, val pct: String, val amount: String)
