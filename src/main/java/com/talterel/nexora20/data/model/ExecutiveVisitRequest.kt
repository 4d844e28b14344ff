package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The party id may be null, but the party type, name and visit date may not.
 */
data class ExecutiveVisitRequest(
    @SerializedName("party_type") val partyType: String,
    @SerializedName("party_id") val partyId: Long?,
    @SerializedName("party_name") val partyName: String,
    @SerializedName("visit_date") val visitDate: String,
    val notes: String? = null
)
