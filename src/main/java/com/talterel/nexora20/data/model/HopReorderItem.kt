package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Quantities are Double, so fractional stock and sales survive parsing; absent keys stay null.
 */
data class HopReorderItem(
    val id:                      Long?    = null,
    val name:                    String?  = null,
    @SerializedName("stock_qty") val stockQty:   Double? = null,
    @SerializedName("sold_last_days") val soldLastDays: Double? = null,
    @SerializedName("suggested_reorder_qty") val suggestedReorderQty: Double? = null,
    val hint:                    String?  = null
)
