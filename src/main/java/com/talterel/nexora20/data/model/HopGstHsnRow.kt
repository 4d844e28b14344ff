package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Values are taken as sent; nothing checks taxAmount against taxable and taxPct.
 */
data class HopGstHsnRow(
    val hsn: String? = null,
    @SerializedName("tax_pct") val taxPct: Double? = null,
    val taxable: Double? = null,
    @SerializedName("tax_amount") val taxAmount: Double? = null,
    @SerializedName("line_total") val lineTotal: Double? = null,
    val lines: Int? = null
)
