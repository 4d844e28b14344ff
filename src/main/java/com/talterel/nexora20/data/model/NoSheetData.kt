package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Only items defaults to a non-null empty list; the rest stay null when absent. linkedCis stays
 * raw JsonObject, so its shape is unchecked.
 */
data class NoSheetData(
    val items: List<NoSheetItem> = emptyList(),
    val counts: Map<String, Int>? = null,
    val results: Map<String, Int>? = null,
    @SerializedName("so_count") val soCount: Int? = null,
    @SerializedName("saved_count") val savedCount: Int? = null,
    @SerializedName("saved_runs") val savedRuns: List<NoSheetSavedRun>? = null,
    @SerializedName("not_in_article_master") val notInArticleMaster: List<NoSheetMissingArticle>? = null,
    @SerializedName("linked_cis") val linkedCis: List<JsonObject>? = null,
)
