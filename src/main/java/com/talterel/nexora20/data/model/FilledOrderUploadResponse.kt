package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class FilledOrderUploadResponse(
    val status: String? = null,
    val message: String? = null,
    val error: String? = null,
    val filename: String? = null,
    @SerializedName("filename_hint") val filenameHint: String? = null,
    @SerializedName("suggested_distributor") val suggestedDistributor: FoSuggestedDistributor? = null,
    val category: String? = null,
    val season: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("last_season") val lastSeason: String? = null,
    val guidance: String? = null,
    val candidates: List<FoQtyColumnCandidate>? = null,
    @SerializedName("quantity_column_used") val quantityColumnUsed: String? = null,
    @SerializedName("total_lines") val totalLines: Int? = null,
    @SerializedName("matched_lines") val matchedLines: Int? = null,
    @SerializedName("unmatched_lines") val unmatchedLines: Int? = null,
    @SerializedName("flagged_lines") val flaggedLines: Int? = null,
    @SerializedName("existing_order") val existingOrder: FilledOrderSummary? = null,
    @SerializedName("filled_order") val filledOrder: FilledOrderSummary? = null,
    @SerializedName("replaced_existing") val replacedExisting: Boolean? = null,
    @SerializedName("merged_into_existing") val mergedIntoExisting: Boolean? = null,
    @SerializedName("match_restored") val matchRestored: Boolean? = null,
    @SerializedName("match_restored_count") val matchRestoredCount: Int? = null,
    @SerializedName("match_restore_error") val matchRestoreError: String? = null,
    @SerializedName("match_restore_diag") val matchRestoreDiag: MatchRestoreDiag? = null
)
