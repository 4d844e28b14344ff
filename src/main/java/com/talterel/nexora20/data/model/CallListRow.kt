package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One shop row of a call list.
 */
data class CallListRow(
    val id: Long? = null,
    @SerializedName("batch_id") val batchId: Long? = null,
    @SerializedName("serial_no") val serialNo: Int? = null,
    @SerializedName("shop_name") val shopName: String? = null,
    val address: String? = null,
    @SerializedName("town_city") val townCity: String? = null,
    val district: String? = null,
    val state: String? = null,
    @SerializedName("pin_code") val pinCode: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @SerializedName("call_status") val callStatus: String? = null,
    @SerializedName("call_statuses") val callStatuses: List<String>? = null,
    @SerializedName("profile_notes") val profileNotes: String? = null,
    @SerializedName("brands_carried") val brandsCarried: String? = null,
    @SerializedName("deals_in") val dealsIn: String? = null,
    @SerializedName("feedback_note") val feedbackNote: String? = null,
    @SerializedName("last_called_at") val lastCalledAt: String? = null,
    /** id of the distributor this row is linked to, or null. */
    @SerializedName("linked_distributor_id") val linkedDistributorId: Long? = null,
    @SerializedName("linked_party_kind") val linkedPartyKind: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
