package com.talterel.nexora20.data.model

/**
 * success defaults to true, so also check error and null data.
 */
data class DsrLowStockReasonsResponse(
    val success: Boolean? = true,
    val data: List<String>? = null,              // array of reason strings
    val defaults: List<String>? = null,
    val count: Int? = null,
    val error: ApiError? = null,
)
