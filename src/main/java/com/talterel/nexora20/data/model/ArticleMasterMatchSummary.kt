package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing counts stay null rather than zero; snake_case keys map through SerializedName.
 */
data class ArticleMasterMatchSummary(
    val total: Int? = null,
    val matched: Int? = null,
    val unmatched: Int? = null,
    @SerializedName("no_key")
    val noKey: Int? = null,
    @SerializedName("catalog_size")
    val catalogSize: Int? = null,
    @SerializedName("unmatched_lines")
    val unmatchedLines: List<ArticleMasterUnmatchedLine>? = null
)
