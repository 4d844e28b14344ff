package com.talterel.nexora20.data.model

/**
 * success defaults to true, so a body without that key reads as successful.
 */
data class GlobalSearchResponse(
    val query: String? = null,
    val results: GlobalSearchResults? = null,
    val success: Boolean? = true,
    val error: ApiError? = null
)
