package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so Kotlin generates a no-arg constructor and Gson leaves any key
 * missing from the JSON as null. Callers must null-check each field rather than assume a response
 * carries it.
 */
data class ArticleMasterUploadResponse(
    val status: String? = null,
    val message: String? = null,
    val error: String? = null,

    @SerializedName("detected_category") val detectedCategory: String? = null,
    @SerializedName("category_breakdown") val categoryBreakdown: Map<String, Int>? = null,
    @SerializedName("breakdown_text") val breakdownText: String? = null,
    @SerializedName("article_count") val articleCount: Int? = null,
    @SerializedName("suggested_season_tag") val suggestedSeasonTag: String? = null,
    @SerializedName("season_tag") val seasonTag: String? = null,

    val conflicts: List<ArticleMasterUploadConflict>? = null,

    val category: String? = null,
    val created: Int? = null,
    val updated: Int? = null,
    val skipped: Int? = null,
    @SerializedName("created_by_category") val createdByCategory: Map<String, Int>? = null,
    @SerializedName("total_parsed") val totalParsed: Int? = null,
    @SerializedName("needs_manual_review") val needsManualReview: List<Any>? = null,
    @SerializedName("duplicate_groups_remaining") val duplicateGroupsRemaining: Int? = null
)
