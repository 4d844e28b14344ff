package com.talterel.nexora20.data.model

/**
 * count is read as sent and is not derived from the runs list.
 */
data class OrderMatchListData(
    val runs: List<OrderMatchRunSummary>? = null,
    val count: Int? = null,
)
