package com.talterel.nexora20.data.model

/**
 * An absent years key stays null.
 */
data class HopFinancialYearsData(val years: List<HopFinancialYear>? = null)

/** One financial year of the firm's books; id is what a close names. */
data class HopFinancialYear(val id: Long? = null)
