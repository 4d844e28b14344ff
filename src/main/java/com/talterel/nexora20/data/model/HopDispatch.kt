package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin generates a no-arg constructor that Gson can use; any
 * field missing from the JSON stays null, and callers must handle that.
 */
data class HopDispatch(
    val id: Long? = null,
    @SerializedName("project_name") val projectName: String? = null,
    @SerializedName("po_number") val poNumber: String? = null,
    val status: String? = null,
    @SerializedName("tracking_number") val trackingNumber: String? = null,
    val courier: String? = null,
    @SerializedName("delivery_status") val deliveryStatus: String? = null,
    @SerializedName("dispatched_at") val dispatchedAt: String? = null,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    // Bill number is read from the invoice_no_link field
    @SerializedName("invoice_no_link") val billNo: String? = null,
    @SerializedName("eway_bill") val ewayBill: String? = null,
    @SerializedName("bill_party") val billParty: String? = null,
    @SerializedName("bill_kind") val billKind: String? = null,
    @SerializedName("bill_txn_id") val billTxnId: Long? = null
)
