package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Snake_case SerializedName values are the JSON keys; partyType is "both" unless set.
 */
data class HopPartyDupCheckRequest(
    val company: String,
    val mobile: String? = null,
    @SerializedName("gst_no") val gstNo: String? = null,
    @SerializedName("party_type") val partyType: String = "both",
    @SerializedName("exclude_id") val excludeId: Long? = null,
    @SerializedName("exclude_party_type") val excludePartyType: String? = null
)
