package com.talterel.nexora20.ui.update

/**
 * A single update-related UI entry: which UI state to show and its text.
 */
data class UpdateItem(
    /** What the UI should show. */
    val ui: String? = null,
    /** Text to display for this entry. */
    val text: String? = null,
)
