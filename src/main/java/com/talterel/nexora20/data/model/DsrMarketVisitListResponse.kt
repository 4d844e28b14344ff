package com.talterel.nexora20.data.model

/**
 * A body with no success key still reads as true; failure details arrive in error.
 */
data class DsrMarketVisitListResponse(
    val success: Boolean? = true,
    val data: List<DsrMarketVisit>? = null,
    val count: Int? = null,
    val error: ApiError? = null,
)
