package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both fields may be null when the server omits them; the JSON key "fy_label" maps to fyLabel.
 */
data class DistributorZoneYear(
    val id: Long? = null,
    @SerializedName("fy_label") val fyLabel: String? = null
)
