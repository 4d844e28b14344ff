package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only annotated fields read snake_case keys; status must match its JSON key exactly.
 */
data class ArticleMasterUnmatchedLine(
    @SerializedName("item_name")
    val itemName: String? = null,
    @SerializedName("item_key")
    val itemKey: String? = null,
    val status: String? = null,
    @SerializedName("closest_brand")
    val closestBrand: String? = null
)
