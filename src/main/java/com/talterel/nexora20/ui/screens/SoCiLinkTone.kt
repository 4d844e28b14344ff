package com.talterel.nexora20.ui.screens

/**
 * Exactly four tones; an exhaustive when over it must cover each.
 */
enum class SoCiLinkTone { Ok, Partial, Bad, Neutral }
