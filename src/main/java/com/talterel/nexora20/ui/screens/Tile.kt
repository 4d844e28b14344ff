package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One dashboard summary card: a label, a value and a small chip.
 */
internal data class Tile(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color,
    val chip: String,
    val chipTint: Color,
    val nav: HopHomeNav,
    val quiet: Boolean,
    val highlight: Color? = null,
    // Optional (name, value) rows and their tag label; empty by default.
    val rows: List<Pair<String, String>> = emptyList(),
    val tag: String = "",
)
