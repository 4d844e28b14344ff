package com.talterel.nexora20.widgets

/**
 * error defaults to null; the load-failure fallback sets it and leaves days empty.
 */
data class PjpWidgetSnapshot(
    val signedIn: Boolean,
    val headline: String,
    val rangeLabel: String,
    val days: List<PjpWidgetDayLine>,
    val error: String? = null,
)
