package com.talterel.nexora20.ui.updates

/**
 * One changelog entry. The date label is shown as written and is never parsed.
 */
data class AppUpdateRelease(
    val dateLabel: String,
    val title: String,
    val bullets: List<String>,
)
