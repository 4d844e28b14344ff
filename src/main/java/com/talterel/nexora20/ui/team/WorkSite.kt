package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson leaves absent JSON keys at these values.
 */
data class WorkSite(
    val id: Long = 0L,
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    @SerializedName("radius_m")
    val radiusM: Int = 200,
    @SerializedName("member_ids")
    val memberIds: List<Long> = emptyList(),
)
