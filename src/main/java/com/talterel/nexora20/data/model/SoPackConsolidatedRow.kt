package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Quantity and amount come as Double totals. A null means the key was absent, not zero.
 */
data class SoPackConsolidatedRow(
    @SerializedName("so_number") val soNumber: String?,
    @SerializedName("buyer_name") val buyerName: String?,
    @SerializedName("product_name") val productName: String?,
    @SerializedName("total_qty") val totalQty: Double?,
    @SerializedName("total_amount") val totalAmount: Double?,
)
