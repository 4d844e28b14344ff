package com.talterel.nexora20.data.model

/**
 * Same shape as NoSheetResponse: success defaults to true, so inspect error too.
 */
data class OrderFulfillmentUploadsResponse(
    val success: Boolean? = true,
    val data: OrderFulfillmentUploadsData? = null,
    val error: ApiError? = null,
)
