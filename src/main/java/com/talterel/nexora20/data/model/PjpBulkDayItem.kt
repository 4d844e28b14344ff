package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One day of a bulk PJP plan; keys map to snake_case JSON, and every field may be null.
 */
data class PjpBulkDayItem(
    @SerializedName("plan_date") val planDate: String? = null,
    @SerializedName("place_to_visit") val placeToVisit: String? = null,
    @SerializedName("from_place") val fromPlace: String? = null,
    @SerializedName("to_place") val toPlace: String? = null,
    @SerializedName("business_activity") val businessActivity: String? = null,
    val particulars: String? = null,
    @SerializedName("travel_kms") val travelKms: Double? = null,
    @SerializedName("night_stay") val nightStay: String? = null,
    @SerializedName("day_type") val dayType: String? = null
)
