package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any key missing from the JSON stays null.
 */
data class DocPreviewTaxBreakdown(
    @SerializedName("tax_pct") val taxPct: Double?,
    @SerializedName("taxable_amount") val taxableAmount: Double?,
    @SerializedName("tax_amount") val taxAmount: Double?,
    val scope: String? = null
)
