package com.talterel.nexora20.data.model

/** Nested archive month node (`months[]` under year). */
data class DailyCallArchiveMonth(
    val year: Int? = null,
    val month: Int? = null,
    val label: String? = null,
    val days: List<DailyCallArchiveDay>? = null,
)
