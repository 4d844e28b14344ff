package com.talterel.nexora20.data.model

/**
 * Years may arrive null as well as empty, so callers must handle both.
 */
data class TaYearsData(
    val years: List<TaYearRow>? = null,
)
