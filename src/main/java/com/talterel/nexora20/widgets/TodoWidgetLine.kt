package com.talterel.nexora20.widgets

/**
 * One row of the widget list: a title and its meta text.
 */
data class TodoWidgetLine(
    val title: String,
    val meta: String
)
