package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves any key missing from the response as null.
 */
data class DsrOpenDaysData(
    @SerializedName("open_dates") val openDates: List<String>? = null,
    val count: Int? = null,
    @SerializedName("max_open_days") val maxOpenDays: Int? = null,
    @SerializedName("draft_count") val draftCount: Int? = null,
    @SerializedName("closed_date") val closedDate: String? = null,
    @SerializedName("checked_date") val checkedDate: String? = null,
    @SerializedName("day_closed") val dayClosed: Boolean? = null,
)
