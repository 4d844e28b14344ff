package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only firmName is required. channelType and existingOrNew fall back to "AWD" and "New" when the
 * caller omits them, but an explicit null overrides those defaults.
 */
data class ApproachDistributorRequest(
    @SerializedName("firm_name") val firmName: String,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("contact_nos") val contactNos: String? = null,
    @SerializedName("city_area") val cityArea: String? = null,
    val location: String? = null,
    val address: String? = null,
    @SerializedName("monthly_ht") val monthlyHt: String? = null,
    @SerializedName("main_categories") val mainCategories: List<String>? = null,
    @SerializedName("channel_type") val channelType: String? = "AWD",
    @SerializedName("existing_or_new") val existingOrNew: String? = "New",
    @SerializedName("customer_type") val customerType: String? = null
)
