package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Gson can use the no-arg constructor and keep defaults for
 * absent keys; an explicit JSON null still overrides them, so canCreateNew can be null.
 */
data class ArticleMasterUploadConflict(
    @SerializedName("upload_index") val uploadIndex: Int? = null,
    @SerializedName("upload_item_key") val uploadItemKey: String? = null,
    @SerializedName("existing_id") val existingId: Long? = null,
    @SerializedName("existing_item_key") val existingItemKey: String? = null,
    val brand: String? = null,
    val size: String? = null,
    val category: String? = null,
    @SerializedName("product_type") val productType: String? = null,
    @SerializedName("price_diffs") val priceDiffs: List<String>? = null,
    @SerializedName("conflict_reason") val conflictReason: String? = null,
    @SerializedName("can_create_new") val canCreateNew: Boolean? = false,
    @SerializedName("issue_summary") val issueSummary: String? = null,
    @SerializedName("recommended_action") val recommendedAction: String? = null,
    @SerializedName("duplicate_ids") val duplicateIds: List<Long>? = null,
    @SerializedName("price_comparisons") val priceComparisons: List<ArticleMasterPriceComparison>? = null
)
