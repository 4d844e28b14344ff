package com.talterel.nexora20.ui.team

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; pairs badge text with its matching colour set.
 */
private data class StatusLook(
    val badge: String,
    val bg: Color,
    val border: Color,
    val date: Color,
    val pillBg: Color,
    val pillFg: Color,
    val tint: Color
)
