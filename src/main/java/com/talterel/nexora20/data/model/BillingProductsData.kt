package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** `data` object listing billing products */
data class BillingProductsData(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("products") val products: List<BillingProduct> = emptyList()
)
