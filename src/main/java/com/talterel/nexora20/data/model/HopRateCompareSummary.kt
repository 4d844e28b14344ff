package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Counts are nullable, so callers must handle null before doing arithmetic.
 */
data class HopRateCompareSummary(
    @SerializedName("product_count") val productCount: Int? = null,
    @SerializedName("supplier_count") val supplierCount: Int? = null,
    @SerializedName("quote_count") val quoteCount: Int? = null,
)
