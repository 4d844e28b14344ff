package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is optional, so a preview with no match still parses with nulls.
 */
data class SoDirectAmPreviewData(
    @SerializedName("article_master_match") val articleMasterMatch: ArticleMasterMatchSummary? = null,
    @SerializedName("category_hint") val categoryHint: String? = null,
    @SerializedName("buyer_hint") val buyerHint: String? = null,
)
