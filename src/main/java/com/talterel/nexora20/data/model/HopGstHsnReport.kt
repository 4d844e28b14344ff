package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Totals are read as sent and never recomputed from rows here.
 */
data class HopGstHsnReport(
    val rows: List<HopGstHsnRow>? = null,
    @SerializedName("taxable_total") val taxableTotal: Double? = null,
    @SerializedName("tax_total") val taxTotal: Double? = null
)
