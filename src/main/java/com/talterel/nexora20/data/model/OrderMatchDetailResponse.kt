package com.talterel.nexora20.data.model

/**
 * success defaults to true, so a body without that key reads as successful.
 */
data class OrderMatchDetailResponse(
    val success: Boolean? = true,
    val data: OrderMatchDetailData? = null,
    val error: ApiError? = null,
)
