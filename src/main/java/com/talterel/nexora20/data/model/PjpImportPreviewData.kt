package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The counts arrive as their own fields. Nothing here checks that they match the list sizes.
 */
data class PjpImportPreviewData(
    @SerializedName("year_month") val yearMonth: String? = null,
    val meta: PjpMonthMeta? = null,
    @SerializedName("auto_apply_days") val autoApplyDays: List<PjpBulkDayItem>? = null,
    val conflicts: List<PjpImportConflict>? = null,
    @SerializedName("conflict_count") val conflictCount: Int? = null,
    @SerializedName("auto_apply_count") val autoApplyCount: Int? = null,
)
