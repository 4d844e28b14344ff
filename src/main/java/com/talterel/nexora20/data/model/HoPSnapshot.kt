package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves any key missing from the JSON as null.
 */
data class HoPSnapshot(
    @SerializedName("workspace_id")
    val workspaceId: String?,
    @SerializedName("as_of")
    val asOf: String?,
    val today: TodayStats?,
    val monthly: MonthlyStats?,
    @SerializedName("gross_profit_pct")
    val grossProfitPct: Double?,
    @SerializedName("cash_available")
    val cashAvailable: Double?,
    val notes: HoPSnapshotNotes?,
    val ebitda: HoPEbitda? = null,
)
