package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Article match from global search. */
data class GlobalSearchArticleHit(
    val id: Long? = null,
    val category: String? = null,
    val brand: String? = null,
    val size: String? = null,
    @SerializedName("product_type") val productType: String? = null,
    val mrp: Double? = null,
    val ptr: Double? = null,
    @SerializedName("ex_mill_price") val exMillPrice: Double? = null,
    @SerializedName("item_key") val itemKey: String? = null,
) {
    /**
     * Arguments are positional, so their order must follow ArticleMaster's constructor:
     * productType goes before brand, and the two nulls fill slots this hit carries no data for.
     */
    fun toArticleMaster(): ArticleMaster = ArticleMaster(
        id,
        category,
        productType,
        brand,
        size,
        mrp,
        ptr,
        exMillPrice,
        null,
        null,
        itemKey,
    )
}
