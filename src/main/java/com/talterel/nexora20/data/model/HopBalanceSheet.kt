package com.talterel.nexora20.data.model

/**
 * Each section maps keys to amounts and stays null when absent from the JSON.
 */
data class HopBalanceSheet(
    val assets: Map<String, Double>? = null,
    val liabilities: Map<String, Double>? = null,
    val equity: Map<String, Double>? = null
)
