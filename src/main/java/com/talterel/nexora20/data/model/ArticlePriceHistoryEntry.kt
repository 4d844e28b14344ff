package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A single price-change record for an article.
 */
data class ArticlePriceHistoryEntry(
    val id: Long?,
    @SerializedName("article_id") val articleId: Long?,
    @SerializedName("field_changed") val fieldChanged: String?,
    @SerializedName("old_value") val oldValue: String?,
    @SerializedName("new_value") val newValue: String?,
    @SerializedName("changed_by") val changedBy: String?,
    @SerializedName("changed_at") val changedAt: String?
)
