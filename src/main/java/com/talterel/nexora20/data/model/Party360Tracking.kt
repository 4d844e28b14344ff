package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class Party360Tracking(
    @SerializedName("tracking_id") val trackingId: Long?,
    @SerializedName("order_ref_no") val orderRefNo: String?,
    @SerializedName("distributor_name") val distributorName: String?,
    @SerializedName("payment_status") val paymentStatus: String?,
    @SerializedName("transit_status") val transitStatus: String?
)
