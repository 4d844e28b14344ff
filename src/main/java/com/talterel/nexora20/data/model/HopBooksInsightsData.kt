package com.talterel.nexora20.data.model

/** Insight points for the books reports. */
data class HopBooksInsightsData(
    val points: List<String>? = null,
)
