package com.talterel.nexora20.widgets

/**
 * error is null unless loading failed; the fallback then sets signedIn false.
 */
data class TodoWidgetSnapshot(
    val signedIn: Boolean,
    val headline: String,
    val lines: List<TodoWidgetLine>,
    val error: String? = null
)
