package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/**
 * Member's most recent location point.
 *
 * @param at ISO timestamp of the ping
 * @param minutesAgo age of the ping in minutes
 */
data class LastPoint(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val at: String? = null,
    @SerializedName("minutes_ago") val minutesAgo: Int? = null,
)
