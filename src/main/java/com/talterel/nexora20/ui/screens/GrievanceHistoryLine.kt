package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Only text may be null; label, whenLabel and color must always be supplied.
 */
internal data class GrievanceHistoryLine(
    val label: String,
    val text: String?,
    val whenLabel: String,
    val color: Color
)
