package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a response that omits a key yields null instead of failing to parse.
 * JSON snake_case keys map onto camelCase properties.
 */
data class PjpDay(
    val id: Long? = null,
    @SerializedName("plan_date") val planDate: String? = null,
    @SerializedName("day_name") val dayName: String? = null,
    @SerializedName("place_to_visit") val placeToVisit: String? = null,
    @SerializedName("from_place") val fromPlace: String? = null,
    @SerializedName("to_place") val toPlace: String? = null,
    @SerializedName("business_activity") val businessActivity: String? = null,
    val particulars: String? = null,
    @SerializedName("travel_kms") val travelKms: Double? = null,
    @SerializedName("night_stay") val nightStay: String? = null,
    @SerializedName("day_type") val dayType: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
