package com.talterel.nexora20.data.model

/**
 * Here error is a plain string, unlike the ApiError in the catalog response.
 */
data class TaMonthlyResponse(
    val success: Boolean? = true,
    val data: TaMonthlyData? = null,
    val error: String? = null,
)
