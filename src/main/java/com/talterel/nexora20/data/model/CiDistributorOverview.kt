package com.talterel.nexora20.data.model

/**
 * Only distributorName is required; orders defaults to an empty list when omitted.
 */
data class CiDistributorOverview(
    val distributorName: String,
    val orders: List<OrderLifecycleDetail> = emptyList(),
    val focusInvoiceNo: String? = null,
    val seasonLabel: String? = null,
    val categoryLabel: String? = null,
)
