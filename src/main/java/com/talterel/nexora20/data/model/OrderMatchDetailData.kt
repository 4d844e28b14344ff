package com.talterel.nexora20.data.model

/**
 * Holds the run under the response's data key; null when absent.
 */
data class OrderMatchDetailData(
    val run: OrderMatchRunDetail? = null,
)
