package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the editable fields. id, plan_date, day_name and updated_at are absent, so a body built
 * from this never sends them.
 */
data class PjpDayRequest(
    @SerializedName("place_to_visit") val placeToVisit: String? = null,
    @SerializedName("from_place") val fromPlace: String? = null,
    @SerializedName("to_place") val toPlace: String? = null,
    @SerializedName("business_activity") val businessActivity: String? = null,
    val particulars: String? = null,
    @SerializedName("travel_kms") val travelKms: Double? = null,
    @SerializedName("night_stay") val nightStay: String? = null,
    @SerializedName("day_type") val dayType: String? = null,
)
