package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * CI totals; every field is nullable, so a missing JSON key leaves it null.
 */
data class OrderLifecycleCiTotals(
    @SerializedName("invoice_total") val invoiceTotal: Double? = null,
    @SerializedName("taxable_amount") val taxableAmount: Double? = null,
    @SerializedName("total_igst") val totalIgst: Double? = null,
    @SerializedName("line_count") val lineCount: Int? = null,
    @SerializedName("total_qty") val totalQty: Double? = null
)
