package com.talterel.nexora20.ui.hop

/**
 * Debit and credit are held as text, not numbers.
 */
internal data class JLine(val key: String = "", val name: String = "", val debit: String = "", val credit: String = "")
