package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only selling_price and deleted_at are renamed; other JSON keys match property names.
 */
data class HopRecycleProduct(
    val id:            Long?   = null,
    val name:          String? = null,
    val code:          String? = null,
    val category:      String? = null,
    @SerializedName("selling_price") val sellingPrice: Double? = null,
    @SerializedName("deleted_at")    val deletedAt:    String? = null
)
