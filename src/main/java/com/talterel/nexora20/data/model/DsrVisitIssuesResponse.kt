package com.talterel.nexora20.data.model

/**
 * success defaults to true, so a body without that key counts as success.
 */
data class DsrVisitIssuesResponse(
    val success: Boolean? = true,
    val data: List<String>? = null,
    val defaults: List<String>? = null,
    val count: Int? = null,
    val error: ApiError? = null,
)
