package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Coordinates, accuracy and age are all nullable; the timestamp is kept as a raw string.
 */
data class TeamLiveLocation(
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("accuracy") val accuracy: Double? = null,
    @SerializedName("at") val at: String? = null,
    @SerializedName("minutes_ago") val minutesAgo: Int? = null,
)
