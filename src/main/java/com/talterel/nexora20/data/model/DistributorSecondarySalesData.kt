package com.talterel.nexora20.data.model

/**
 * The distributors list stays null when absent from the payload, not empty.
 */
data class DistributorSecondarySalesData(
    val distributors: List<DistributorSecondarySalesItem>? = null,
)
