package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * GSTR-1 style export for a date range.
 */
data class HopGstr1Report(
    @SerializedName("from_date") val fromDate: String? = null,
    @SerializedName("to_date") val toDate: String? = null,
    val invoices: List<HopGstr1Invoice>? = null,
    @SerializedName("invoice_count") val invoiceCount: Int? = null,
    @SerializedName("taxable_approx") val taxableApprox: Double? = null
)
