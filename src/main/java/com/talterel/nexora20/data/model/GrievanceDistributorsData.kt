package com.talterel.nexora20.data.model

/**
 * count is read as sent and is never checked against distributors.size.
 */
data class GrievanceDistributorsData(
    val distributors: List<GrievanceDistributorOption>? = null,
    val count: Int? = null
)
