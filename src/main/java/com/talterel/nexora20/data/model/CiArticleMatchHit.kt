package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both the matched article and closestArticle use this shape.
 */
data class CiArticleMatchHit(
    val id: Long? = null,
    val brand: String? = null,
    val size: String? = null,
    val category: String? = null,
    @SerializedName("item_key") val itemKey: String? = null,
)
