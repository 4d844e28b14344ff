package com.talterel.nexora20.data.model

/**
 * Trial balance rows as sent, one key-to-value map per ledger; null when absent from the JSON.
 */
data class HopTrialBalance(
    val rows: List<Map<String, Any?>>? = null
)
