package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Retailer call row; also used as an archive day item. */
data class DailyRetailerCallItem(
    val id: Long? = null,
    @SerializedName("retailer_id") val retailerId: Long? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    val address: String? = null,
    val location: String? = null,
    @SerializedName("awd_name") val awdName: String? = null,
    val phone: String? = null,
    @SerializedName("retailer_status") val retailerStatus: String? = null,
    val qa: List<DailyRetailerQa>? = null,
    @SerializedName("event_date") val eventDate: String? = null,
    val status: String? = null,
)
