package com.talterel.nexora20.data.model

/**
 * Without a success key, the response reads as successful.
 */
data class OrderLifecycleDetailResponse(
    val success: Boolean? = true,
    val data: OrderLifecycleDetail? = null,
    val error: ApiError? = null
)
