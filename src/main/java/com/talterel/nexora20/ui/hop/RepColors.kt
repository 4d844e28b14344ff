package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color

/* Shared report palette. */
object RepColors {
    val navy     = Color(0xFF0C3582)
    val chipOn   = Color(0xFF52657A)    // selected chip
    /**
     * Same value as line, but changing one leaves the other unchanged.
     */
    val chipOff  = Color(0xFFE2E8F0)
    val ink      = Color(0xFF0F172A)    // body text
    /**
     * Higher ink numbers are darker, from ink5 to ink7.
     */
    val ink7     = Color(0xFF334155)    // secondary text
    val ink6     = Color(0xFF475569)
    val ink5     = Color(0xFF64748B)
    val line     = Color(0xFFE2E8F0)    // hairlines
    val line3    = Color(0xFFCBD5E1)
    val soft     = Color(0xFFF1F5F9)
    val zebra    = Color(0xFFF8FAFC)    // alternating row tint
    val strongRow = Color(0xFFE5EAF0)
    val pdf      = Color(0xFFD32F2F)    // PDF action
    val xls      = Color(0xFF1B6E41)    // Excel action
    /**
     * amber3 to amber5 run from lightest to darkest.
     */
    val amber3   = Color(0xFFFCD34D)
    val amber4   = Color(0xFFFBBF24)
    val amber5   = Color(0xFFF59E0B)
    val orange5  = Color(0xFFF97316)
}
