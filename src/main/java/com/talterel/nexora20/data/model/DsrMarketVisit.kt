package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class DsrMarketVisit(
    val id: Long? = null,
    @SerializedName("visit_date")
    val visitDate: String? = null,
    @SerializedName("customer_name")
    val customerName: String? = null,
    val location: String? = null,
    @SerializedName("owner_name")
    val ownerName: String? = null,
    @SerializedName("contact_nos")
    val contactNos: String? = null,
    @SerializedName("channel_type")
    val channelType: String? = null,
    @SerializedName("customer_type")
    val customerType: String? = null,
    val address: String? = null,
    @SerializedName("city_area")
    val cityArea: String? = null,
    @SerializedName("existing_or_new")
    val existingOrNew: String? = null,
    @SerializedName("order_lacs")
    val orderLacs: Double? = null,
    val bed: String? = null,
    val bath: String? = null,
    val tob: String? = null,
    val others: String? = null,
    @SerializedName("competitor_brands")
    val competitorBrands: String? = null,
    @SerializedName("branding_yn")
    val brandingYn: String? = null,
    @SerializedName("retailer_feedback")
    val retailerFeedback: String? = null,
    @SerializedName("sm_remarks")
    val smRemarks: String? = null,
    @SerializedName("visit_intel_json")
    val visitIntelJson: String? = null,
    @SerializedName("is_draft")
    val isDraft: Boolean? = false,
    @SerializedName("draft_party_kind")
    val draftPartyKind: String? = null,
    @SerializedName("linked_distributor_id")
    val linkedDistributorId: Long? = null,
    @SerializedName("linked_retailer_id")
    val linkedRetailerId: Long? = null,
    @SerializedName("area_text")
    val areaText: String? = null,
    val username: String? = null,
)
