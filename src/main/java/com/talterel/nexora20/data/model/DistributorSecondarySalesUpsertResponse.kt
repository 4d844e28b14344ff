package com.talterel.nexora20.data.model

/**
 * Every field can be null, so check success and error before reading data.
 */
data class DistributorSecondarySalesUpsertResponse(
    val success: Boolean? = null,
    val data: DistributorSecondarySalesUpsertData? = null,
    val error: DistributorSecondarySalesError? = null
)
