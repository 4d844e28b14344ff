package com.talterel.nexora20.data.model

/**
 * A print theme; every field is nullable and defaults to null.
 */
data class HopPrintTheme(
    val id: String? = null,
    val name: String? = null,
    val accent: List<Int>? = null,
    val active: Boolean? = null
)
