package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * String counterparts of the same-named HoPSnapshot fields; they share those JSON keys.
 */
data class HoPSnapshotNotes(
    @SerializedName("gross_profit_pct")
    val grossProfitPct: String?,
    @SerializedName("cash_available")
    val cashAvailable: String?
)
