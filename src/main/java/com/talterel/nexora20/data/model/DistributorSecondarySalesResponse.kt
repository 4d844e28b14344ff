package com.talterel.nexora20.data.model

/**
 * Success may be null, so check it and data separately.
 */
data class DistributorSecondarySalesResponse(
    val success: Boolean? = null,
    val data: DistributorSecondarySalesData? = null,
    val error: DistributorSecondarySalesError? = null,
)
