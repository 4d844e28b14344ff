package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Order sheets stay untyped maps, unlike tracking records, so read keys defensively.
 */
data class OrderFulfillmentUploadsData(
    @SerializedName("order_sheets") val orderSheets: List<Map<String, Any>>? = null,
    @SerializedName("tracking_records") val trackingRecords: List<OrderLifecycleListItem>? = null,
)
