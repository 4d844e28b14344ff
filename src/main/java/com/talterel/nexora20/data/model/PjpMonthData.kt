package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a response missing any key still parses.
 */
data class PjpMonthData(
    val meta: PjpMonthMeta? = null,
    @SerializedName("year_month") val yearMonth: String? = null,
    val days: List<PjpDay>? = null,
    val stats: PjpMonthStats? = null
)
