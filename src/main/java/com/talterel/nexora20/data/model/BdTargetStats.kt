package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Counts stay 0 when a key is absent, but an explicit JSON null gives null.
 */
data class BdTargetStats(
    @SerializedName("total_orders")
    val totalOrders: Int? = 0,
    @SerializedName("pending_orders")
    val pendingOrders: Int? = 0,
    @SerializedName("delivered_orders")
    val deliveredOrders: Int? = 0
)
