package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Most fields map from snake_case JSON keys. nick, percentage and source match by field name, so
 * renaming them breaks deserialization. Any value, including amounts, may be null.
 */
data class TaBreakupRow(
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("display_label") val displayLabel: String? = null,
    val nick: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("target_lakhs") val targetLakhs: Double? = null,
    @SerializedName("achievement_excel") val achievementExcel: Double? = null,
    @SerializedName("achievement_ci") val achievementCi: Double? = null,
    @SerializedName("achievement_manual") val achievementManual: Double? = null,
    @SerializedName("secondary_sales_manual") val secondarySalesManual: Double? = null,
    @SerializedName("manual_through_month") val manualThroughMonth: Int? = null,
    @SerializedName("achievement_effective") val achievementEffective: Double? = null,
    @SerializedName("achievement_ci_after_manual") val achievementCiAfterManual: Double? = null,
    @SerializedName("achievement_blend_mode") val achievementBlendMode: String? = null,
    @SerializedName("achievement_blend_caption") val achievementBlendCaption: String? = null,
    @SerializedName("achievement_lakhs") val achievementLakhs: Double? = null,
    val percentage: Double? = null,
    val source: String? = null,
    @SerializedName("manual_categories") val manualCategories: List<TaManualCategoryAmount>? = null,
)
