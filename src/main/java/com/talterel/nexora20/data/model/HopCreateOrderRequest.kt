package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson drops null fields by default, so only set values are sent; status is "open" unless the
 * caller passes another value.
 */
data class HopCreateOrderRequest(
    @SerializedName("po_number") val poNumber: String? = null,
    @SerializedName("client_name") val clientName: String? = null,
    @SerializedName("order_value") val orderValue: Double? = null,
    val supplier: String? = null,
    @SerializedName("expected_delivery") val expectedDelivery: String? = null,
    @SerializedName("customer_id") val customerId: Long? = null,
    val status: String? = "open",
    val notes: String? = null
)
