package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson can build this through the no-arg constructor and missing
 * keys keep their defaults. A missing has_discrepancy stays false, but an explicit JSON null still
 * gives null, so callers must handle null.
 */
data class OrderLifecycleItem(
    val id: Long? = null,
    @SerializedName("product_code") val productCode: String? = null,
    @SerializedName("item_key") val itemKey: String? = null,
    @SerializedName("item_name") val itemName: String? = null,
    val brand: String? = null,
    val color: String? = null,
    @SerializedName("ordered_qty") val orderedQty: Double? = null,
    @SerializedName("fulfilled_qty") val fulfilledQty: Double? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("ci_qty") val ciQty: Double? = null,
    @SerializedName("ordered_value") val orderedValue: Double? = null,
    @SerializedName("so_value") val soValue: Double? = null,
    @SerializedName("ci_value") val ciValue: Double? = null,
    @SerializedName("has_discrepancy") val hasDiscrepancy: Boolean? = false,
    @SerializedName("discrepancy_notes") val discrepancyNotes: String? = null
) {
    // First non-blank of name, brand, product code and item key; "Item" otherwise.
    fun label(): String = itemName?.takeIf { it.isNotBlank() }
        ?: brand?.takeIf { it.isNotBlank() }
        ?: productCode?.takeIf { it.isNotBlank() }
        ?: itemKey?.takeIf { it.isNotBlank() }
        ?: "Item"
}
