package com.talterel.nexora20.data.model

/**
 * The active theme and preset themes; both are nullable, defaulting to null.
 */
data class HopPrintThemeData(
    val active: HopPrintTheme? = null,
    val presets: List<HopPrintTheme>? = null
)
