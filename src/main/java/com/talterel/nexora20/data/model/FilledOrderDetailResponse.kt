package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a body holding only an error still parses.
 */
data class FilledOrderDetailResponse(
    @SerializedName("filled_order") val filledOrder: FilledOrderSummary? = null,
    val items: List<FilledOrderItem>? = null,
    val error: String? = null
)
