package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Bulk upsert body; days holds the per-day entries.
 */
data class PjpBulkUpsertRequest(
    @SerializedName("sm_name") val smName: String? = null,
    val zone: String? = null,
    val title: String? = null,
    val note: String? = null,
    val days: List<PjpBulkDayItem>? = null
)
