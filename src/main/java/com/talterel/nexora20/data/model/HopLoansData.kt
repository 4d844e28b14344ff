package com.talterel.nexora20.data.model

/**
 * Wraps the loans payload. A missing list stays null rather than empty.
 */
data class HopLoansData(val loans: List<HopLoanAccount>? = null)
