package com.talterel.nexora20.data.model

/**
 * Every field has a default, so a missing success key reads as true.
 */
data class DsrCompetitorBrandsResponse(
    val success: Boolean? = true,
    val data: List<String>? = null,
    val defaults: List<String>? = null,
    val count: Int? = null,
    val error: ApiError? = null,
)
