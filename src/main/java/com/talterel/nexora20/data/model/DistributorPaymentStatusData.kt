package com.talterel.nexora20.data.model

/**
 * Payload holding the distributor blocks; the list is null when the field is omitted.
 */
data class DistributorPaymentStatusData(
    val distributors: List<DistributorPaymentStatusItem>? = null,
)
