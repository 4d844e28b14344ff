package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One month folder in the report tree; snake_case JSON keys map through SerializedName, dates stay
 * raw strings.
 */
data class DsrReportMonthFolder(
    val year: Int? = null,
    val month: Int? = null,
    @SerializedName("month_key") val monthKey: String? = null,
    val label: String? = null,
    @SerializedName("from_date") val fromDate: String? = null,
    @SerializedName("to_date") val toDate: String? = null,
    @SerializedName("visit_count") val visitCount: Int? = null,
    @SerializedName("day_count") val dayCount: Int? = null
)
