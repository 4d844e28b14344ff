package com.talterel.nexora20.data.model

/**
 * success defaults to true, so a body without that key reads as successful.
 */
data class ApproachDistributorListResponse(
    val success: Boolean? = true,
    val data: List<ApproachDistributor>? = null,
    val count: Int? = null,
    val error: ApiError? = null
)
