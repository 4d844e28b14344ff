package com.talterel.nexora20.data.model

/** Call items recorded for a single archive day. */
data class DailyCallArchiveDayData(
    val date: String? = null,
    val items: List<DailyRetailerCallItem>? = null,
    val count: Int? = null,
)
