package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Fields without SerializedName go out under their Kotlin names, such as amount and categories;
 * fileName defaults to "manual-entry".
 */
data class TaManualDistAchievementRequest(
    @SerializedName("distributor_name") val distributorName: String,
    val amount: Double,
    val nick: String? = null,
    @SerializedName("file_name") val fileName: String? = "manual-entry",
    val categories: List<TaManualCategoryAmount>? = null,
    @SerializedName("secondary_sales_rupees") val secondarySalesRupees: Double? = null,
    @SerializedName("manual_through_month") val manualThroughMonth: Int? = null,
)
