/*
 * Gson body for logging a party visit; coordinates may be null and visit_type defaults to
 * "regular".
 */
package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class VisitLogRequest(
    @SerializedName("party_id")  val partyId: Long,
    @SerializedName("notes")     val notes: String,
    @SerializedName("latitude")  val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("visit_type")val visitType: String = "regular"
)
