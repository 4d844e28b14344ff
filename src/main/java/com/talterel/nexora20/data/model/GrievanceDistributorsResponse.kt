package com.talterel.nexora20.data.model

/**
 * success is nullable, so callers must decide how to treat a missing flag.
 */
data class GrievanceDistributorsResponse(
    val success: Boolean? = null,
    val data: GrievanceDistributorsData? = null
)
