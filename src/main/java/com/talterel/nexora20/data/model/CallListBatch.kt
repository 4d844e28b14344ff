package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a JSON key missing from the response leaves
 * that field null.
 */
data class CallListBatch(
    val id: Long? = null,
    val title: String? = null,
    @SerializedName("source_filename") val sourceFilename: String? = null,
    @SerializedName("category_hint") val categoryHint: String? = null,
    @SerializedName("row_count") val rowCount: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val filters: CallListFilters? = null
)
