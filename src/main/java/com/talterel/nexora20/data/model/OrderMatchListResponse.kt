package com.talterel.nexora20.data.model

/**
 * success defaults to true, so a reply that omits it counts as successful.
 */
data class OrderMatchListResponse(
    val success: Boolean? = true,
    val data: OrderMatchListData? = null,
    val error: ApiError? = null,
)
