package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * productCount reads the product_count key. Fields absent from the payload stay null.
 */
data class HopNamedMaster(
    val id: Long? = null,
    val name: String? = null,
    @SerializedName("product_count") val productCount: Int? = null,
)
