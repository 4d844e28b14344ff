package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All counts are nullable, so an absent JSON key stays null rather than zero.
 */
data class CiArticleMasterMatchSummary(
    val total: Int? = null,
    val matched: Int? = null,
    val unmatched: Int? = null,
    @SerializedName("no_key") val noKey: Int? = null,
    @SerializedName("catalog_size") val catalogSize: Int? = null,
    val error: String? = null,
)
