package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only visitDate and customerName are required. Every other field defaults to null, except
 * isDraft, which defaults to false, so an unset request is sent as a non-draft. Unannotated fields
 * such as location and bed use their Kotlin names as JSON keys. visitIntelJson is sent as one
 * escaped string, not a nested object.
 */
data class DsrMarketVisitRequest(
    @SerializedName("visit_date") val visitDate: String,
    @SerializedName("customer_name") val customerName: String,
    val location: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("contact_nos") val contactNos: String? = null,
    @SerializedName("channel_type") val channelType: String? = null,
    @SerializedName("customer_type") val customerType: String? = null,
    val address: String? = null,
    @SerializedName("city_area") val cityArea: String? = null,
    @SerializedName("existing_or_new") val existingOrNew: String? = null,
    @SerializedName("order_lacs") val orderLacs: Double? = null,
    val bed: String? = null,
    val bath: String? = null,
    val tob: String? = null,
    val others: String? = null,
    @SerializedName("competitor_brands") val competitorBrands: String? = null,
    @SerializedName("branding_yn") val brandingYn: String? = null,
    @SerializedName("retailer_feedback") val retailerFeedback: String? = null,
    @SerializedName("sm_remarks") val smRemarks: String? = null,
    // String-encoded JSON
    @SerializedName("visit_intel_json") val visitIntelJson: String? = null,
    @SerializedName("is_draft") val isDraft: Boolean? = false,
    @SerializedName("draft_party_kind") val draftPartyKind: String? = null,
    @SerializedName("linked_distributor_id") val linkedDistributorId: Long? = null,
    @SerializedName("linked_retailer_id") val linkedRetailerId: Long? = null,
    @SerializedName("area_text") val areaText: String? = null,
)
