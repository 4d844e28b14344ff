package com.talterel.nexora20.data.model

/**
 * Every field is nullable, so a partial category object still parses instead of failing.
 */
data class HopExpenseCategory(val id: Long? = null, val name: String? = null, val total: Double? = null)
