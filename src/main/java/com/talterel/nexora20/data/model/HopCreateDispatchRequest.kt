package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// -- Dispatch
data class HopCreateDispatchRequest(
    @SerializedName("po_number") val poNumber: String? = null,
    @SerializedName("project_name") val projectName: String? = null,
    val courier: String? = null,
    @SerializedName("tracking_number") val trackingNumber: String? = null,
    val status: String? = "ready",
    @SerializedName("delivery_status") val deliveryStatus: String? = "pending",
    @SerializedName("dispatched_at") val dispatchedAt: String? = null,
    val notes: String? = null,
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("invoice_no_link") val billNo: String? = null,
    @SerializedName("eway_bill") val ewayBill: String? = null
)
