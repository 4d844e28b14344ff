package com.talterel.nexora20.data.model

/**
 * Both fields are nullable, so readers must handle missing rows or unit.
 */
data class FyOverviewData(
    val rows: List<FyOverviewRow>?,
    val unit: String?
)
