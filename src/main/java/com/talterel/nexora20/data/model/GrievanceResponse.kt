package com.talterel.nexora20.data.model

/**
 * Every field defaults to null; data and error can both be null in one reply.
 */
data class GrievanceResponse(
    val success: Boolean? = null,
    val data: DistributorGrievance? = null,
    val error: GrievanceError? = null
)
