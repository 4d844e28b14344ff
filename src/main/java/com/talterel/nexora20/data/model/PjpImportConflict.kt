package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Pairs the stored day with the imported item for one plan_date.
 */
data class PjpImportConflict(
    @SerializedName("plan_date") val planDate: String? = null,
    val existing: PjpDay? = null,
    val incoming: PjpBulkDayItem? = null,
)
