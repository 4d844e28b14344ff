package com.talterel.nexora20.data.model

/** Nested archive day node (`days[]` under month). */
data class DailyCallArchiveDay(
    val date: String? = null,
    val count: Int? = null,
)
