package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Totals are in lakhs (1 lakh = 100,000 rupees), unlike the rupee targets in the request models.
 * Any field may be absent.
 */
data class TaSalesExcelUploadData(
    val unit: String? = null,
    @SerializedName("file_kind")
    val fileKind: String? = null,
    @SerializedName("distributor_count")
    val distributorCount: Int? = null,
    @SerializedName("total_achievement_lakhs")
    val totalAchievementLakhs: Double? = null,
    @SerializedName("total_target_lakhs")
    val totalTargetLakhs: Double? = null,
    @SerializedName("has_category_detail")
    val hasCategoryDetail: Boolean? = null,
)
