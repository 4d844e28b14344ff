package com.talterel.nexora20.data.model

/**
 * Category list plus defaults; success starts true unless the response sets it.
 */
data class DsrPlacementCategoriesResponse(
    val success: Boolean? = true,
    val data: List<String>? = null,
    val defaults: List<String>? = null,
    val count: Int? = null,
    val error: ApiError? = null
)
