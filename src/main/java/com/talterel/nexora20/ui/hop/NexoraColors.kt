package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colours of the plain reports page: page, text tones, glass fill, accents and the brand button. */
object NexoraColors {
    val Base = Color(0xFFF4F6FA)
    val TextPrimary = Color(0xFF0F172A)
    val TextMid = Color(0xFF475569)
    val TextFaint = Color(0xFF94A3B8)
    val GlassFill = Color(0x1A0B63CE)
    val Blue = Color(0xFF0B63CE)
    val Neg = Color(0xFFB91C1C)
    val Warn = Color(0xFFB45309)

    fun BrandGradient(): Brush = Brush.horizontalGradient(listOf(Color(0xFF0B63CE), Color(0xFF6D28D9)))
}
