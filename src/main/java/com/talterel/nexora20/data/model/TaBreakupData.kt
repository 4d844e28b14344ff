package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable. An explicit JSON null overrides a default, so hasCategoryDetail can
 * still be null.
 */
data class TaBreakupData(
    val breakup: List<TaBreakupRow>? = null,
    val summary: TaAchievementSummary? = null,
    @SerializedName("has_category_detail") val hasCategoryDetail: Boolean? = false,
    @SerializedName("fy_label") val fyLabel: String? = null,
    val unit: String? = null,
    @SerializedName("manual_category_catalog")
    val manualCategoryCatalog: List<TaManualCategoryCatalogItem>? = null,
)
