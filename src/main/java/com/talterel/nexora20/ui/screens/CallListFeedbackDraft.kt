package com.talterel.nexora20.ui.screens

/**
 * Sets keep each status, brand and deal selected at most once.
 */
internal data class CallListFeedbackDraft(
    val statuses: Set<String>,
    val profile: String,
    val brands: Set<String>,
    val deals: Set<String>,
    val note: String,
)
