package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopReportCustomer(
    val customer: String? = null,
    val company: String? = null,
    val city: String? = null,
    val outstanding: Double? = null,
    @SerializedName("total_business") val totalBusiness: Double? = null,
    @SerializedName("invoice_count") val invoiceCount: Int? = null,
    @SerializedName("average_order_value") val averageOrderValue: Double? = null,
    @SerializedName("last_meeting") val lastMeeting: String? = null,
    @SerializedName("last_purchase") val lastPurchase: String? = null,
    @SerializedName("potential_rating") val potentialRating: String? = null,
)
