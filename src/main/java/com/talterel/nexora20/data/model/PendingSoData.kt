package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * items and both totals may each be null when the response omits them.
 */
data class PendingSoData(
    val items: List<PendingSoApiItem>? = null,
    @SerializedName("so_count") val soCount: Int? = null,
    @SerializedName("pending_net_total") val pendingNetTotal: Double? = null
)
