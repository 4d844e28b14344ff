package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color

/** Text colours of the expenses book: hints, notes and errors. */
object BookTheme {
    val Muted = Color(0xFF64748B)
    val Gold = Color(0xFFB8860B)
    val Bad = Color(0xFFB91C1C)
}
