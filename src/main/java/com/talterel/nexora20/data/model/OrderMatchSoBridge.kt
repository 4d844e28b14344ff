package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A missing key parses as null, so a null runId or soQty means absent, not zero.
 */
data class OrderMatchSoBridge(
    @SerializedName("so_number") val soNumber: String? = null,
    @SerializedName("run_id") val runId: Long? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("so_net") val soNet: Double? = null,
    val source: String? = null
)
