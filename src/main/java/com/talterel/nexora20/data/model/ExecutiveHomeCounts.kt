package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing counts read as 0, but an explicit JSON null still gives null.
 */
data class ExecutiveHomeCounts(
    val distributors: Int? = 0,
    val retailers: Int? = 0,
    @SerializedName("filled_orders")
    val filledOrders: Int? = 0,
    val articles: Int? = 0,
    @SerializedName("pending_actions")
    val pendingActions: Int? = 0
)
