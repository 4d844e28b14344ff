package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * bestRate and bestSupplier may each be null; snake_case keys map through SerializedName.
 */
data class HopRateProduct(
    @SerializedName("product_key") val productKey: String? = null,
    val label: String? = null,
    val size: String? = null,
    @SerializedName("best_rate") val bestRate: Double? = null,
    @SerializedName("best_supplier") val bestSupplier: String? = null,
)
