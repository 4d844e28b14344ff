package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Any field may arrive null if its JSON key is absent, so guard totals before arithmetic.
 */
data class SoPackSoSummary(
    @SerializedName("so_number")    val soNumber: String?,
    @SerializedName("buyer_name")   val buyerName: String?,
    @SerializedName("total_qty")    val totalQty: Double?,
    @SerializedName("total_amount") val totalAmount: Double?,
    @SerializedName("sku_lines")    val skuLines: Int?,
    @SerializedName("source_pdf")   val sourcePdf: String? = null,
)
