package com.talterel.nexora20.ui.screens

/**
 * Tips default to empty, so locales without tips can omit them.
 */
data class BdHelpLocale(
    val title: String,
    val intro: String,
    val steps: List<String>,
    val tips: List<String> = emptyList(),
)
