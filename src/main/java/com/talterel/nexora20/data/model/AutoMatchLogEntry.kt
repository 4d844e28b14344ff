package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default, so every other key may be missing from the JSON. needsAttention reads
 * false when its key is absent, and the rest read null.
 */
data class AutoMatchLogEntry(
    val id: Long,
    @SerializedName("created_at") val createdAt: String? = null,
    val source: String? = null,
    val outcome: String? = null,
    @SerializedName("needs_attention") val needsAttention: Boolean = false,
    val detail: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("so_numbers") val soNumbers: String? = null,
    @SerializedName("so_category") val soCategory: String? = null,
    @SerializedName("filled_order_id") val filledOrderId: Long? = null,
    @SerializedName("fo_category") val foCategory: String? = null,
    @SerializedName("fo_season") val foSeason: String? = null,
    @SerializedName("run_id") val runId: Long? = null,
)
