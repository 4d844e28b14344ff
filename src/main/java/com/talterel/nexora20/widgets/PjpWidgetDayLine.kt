package com.talterel.nexora20.widgets

/**
 * One day's entry: its label and the place for that day.
 */
data class PjpWidgetDayLine(
    val dayLabel: String,
    val place: String,
)
