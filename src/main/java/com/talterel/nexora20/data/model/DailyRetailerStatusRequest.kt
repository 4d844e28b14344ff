package com.talterel.nexora20.data.model

/**
 * Body for a daily retailer status submission.
 *
 * Only `status` is required; `qa` is optional.
 */
data class DailyRetailerStatusRequest(
    val status: String,
    val qa: List<DailyRetailerQa>? = null
)
