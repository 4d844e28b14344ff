package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Neither field has a default, so both read null when the server omits them.
 */
data class FilledOrdersListResponse(
    @SerializedName("filled_orders") val filledOrders: List<FilledOrderSummary>?,
    val count: Int?
)
