package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only so_number needs SerializedName; the other JSON keys must match these property names
 * exactly.
 */
data class OrderMatchSoBreakdown(
    @SerializedName("so_number") val soNumber: String? = null,
    val qty: Double? = null,
    val net: Double? = null,
    val gst: Double? = null,
    val total: Double? = null
)
