package com.talterel.nexora20.data.model

/**
 * Every parameter has a default, so a response missing "success" reads as true.
 */
data class DistributorZoneResponse(
    val success: Boolean? = true,
    val data: DistributorZoneData? = null,
    val error: ApiError? = null
)
