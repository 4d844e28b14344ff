package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only tax_pct and total_tax use snake_case keys; the other keys match property names, and missing
 * amounts read as 0.0.
 */
data class DocHsnRow(
    val hsn: String = "",
    @SerializedName("tax_pct") val taxPct: Double = 0.0,
    val taxable: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val igst: Double = 0.0,
    val gst: Double = 0.0,
    val cess: Double = 0.0,
    @SerializedName("total_tax") val totalTax: Double = 0.0,
)
