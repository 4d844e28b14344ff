package com.talterel.nexora20.data.model

/** Nested archive year node (`years[]`). */
data class DailyCallArchiveYear(
    val year: Int? = null,
    val months: List<DailyCallArchiveMonth>? = null,
)
