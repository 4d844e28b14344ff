package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * productId and qtyDelta are required; the other three may be left null.
 */
data class HopStockJournalRequest(
    @SerializedName("product_id") val productId: Long,
    @SerializedName("qty_delta")  val qtyDelta: Double,
    @SerializedName("entry_date") val entryDate: String? = null,
    val reason: String? = null,
    val reference: String? = null
)
