package com.talterel.nexora20.data.model

/**
 * Same shape as the low-stock reasons response: plain string lists.
 */
data class DsrMainCategoriesResponse(
    val success: Boolean? = true,
    val data: List<String>? = null,              // array of strings
    val defaults: List<String>? = null,
    val count: Int? = null,
    val error: ApiError? = null,
)
