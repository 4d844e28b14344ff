package com.talterel.nexora20.ui.screens

/**
 * Pairs a badge string and a detail string with one SoCiLinkTone.
 */
data class SoCiLinkStatus(
    val badge: String,
    val detail: String,
    val tone: SoCiLinkTone
)
