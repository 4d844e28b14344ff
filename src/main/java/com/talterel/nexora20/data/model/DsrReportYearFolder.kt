package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson leaves absent keys null.
 */
data class DsrReportYearFolder(
    val year: Int? = null,
    @SerializedName("visit_count")
    val visitCount: Int? = null,
    val months: List<DsrReportMonthFolder>? = null,
)
