package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so keys missing from a line stay null.
 */
data class FilledOrderItem(
    val id: Long? = null,
    @SerializedName("filled_order_id") val filledOrderId: Long? = null,
    @SerializedName("article_id") val articleId: Long? = null,
    @SerializedName("item_key") val itemKey: String? = null,
    val brand: String? = null,
    val size: String? = null,
    @SerializedName("product_type") val productType: String? = null,
    @SerializedName("raw_qty_value") val rawQtyValue: Double? = null,
    @SerializedName("detected_unit") val detectedUnit: String? = null,
    @SerializedName("final_piece_qty") val finalPieceQty: Double? = null,
    @SerializedName("bale_size_used") val baleSizeUsed: Double? = null,
    @SerializedName("is_clean_bale_multiple") val isCleanBaleMultiple: Boolean? = null,
    val matched: Boolean? = null,
    val mrp: Double? = null,
    val ptr: Double? = null,
    @SerializedName("ex_mill_price") val exMillPrice: Double? = null
) {
    // Falls back to the item key, then the line id, when brand and size are missing.
    fun title(): String {
        // Null parts are dropped: brand "X" with no size gives "X", and with both null the result
        // is empty.
        val nameSize = listOfNotNull(brand, size).joinToString(" · ")
        // With neither an item key nor an id, the title is just "Line #".
        return nameSize.ifBlank { itemKey ?: "Line #${id ?: ""}" }
    }
}
