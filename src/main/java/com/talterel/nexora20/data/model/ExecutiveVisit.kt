package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so a response missing any key, the id included, still parses.
 */
data class ExecutiveVisit(
    val id: Long?,
    @SerializedName("party_type") val partyType: String?,
    @SerializedName("party_id") val partyId: Long?,
    @SerializedName("party_name") val partyName: String?,
    @SerializedName("visit_date") val visitDate: String?,
    val notes: String?
)
