package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Colour palette used by the screens in this package.
 */
private object Imp {
    // Surfaces and text
    val Page = Color(0xFFF8FAFC)
    val Ink = Color(0xFF0F172A)
    val Text2 = Color(0xFF334155)
    val Muted = Color(0xFF64748B)
    val Faint = Color(0xFF94A3B8)

    // Borders / soft fills
    val Line = Color(0xFFE2E8F0)
    val Soft = Color(0xFFF1F5F9)
    /**
     * Same value as Line but a separate name, so the progress track can be recoloured without
     * moving borders.
     */
    val Track = Color(0xFFE2E8F0)  // progress track

    // Indigo family
    val Indigo = Color(0xFF4F46E5)
    /**
     * Numeric suffixes order shades from light (50) to dark (900); the unsuffixed colour sits
     * between.
     */
    val Indigo700 = Color(0xFF4338CA)
    val Indigo50 = Color(0xFFEEF2FF)
    val Indigo100 = Color(0xFFE0E7FF)
    val Indigo200 = Color(0xFFC7D2FE)

    // Green family
    val Green = Color(0xFF059669)
    val Green500 = Color(0xFF10B981)
    val Green700 = Color(0xFF047857)
    val Green900 = Color(0xFF064E3B)
    val Green50 = Color(0xFFECFDF5)
    val Green200 = Color(0xFFA7F3D0)

    // Blue, teal, amber, red
    val Blue = Color(0xFF3B82F6)
    val Teal = Color(0xFF14B8A6)
    val Amber = Color(0xFFF59E0B)
    val Red = Color(0xFFDC2626)
}
