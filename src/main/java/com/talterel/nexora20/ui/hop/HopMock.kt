package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color

/*
 * HopMock.kt — the Hop design colour tokens.
 */
object HopMock {
    // surfaces
    val Page      = Color(0xFFF4F6FA)
    val Ink       = Color(0xFF0F172A)
    val Muted     = Color(0xFF64748B)
    val Faint     = Color(0xFF94A3B8)
    val Line      = Color(0xFFD8DEE7)
    /**
     * Pure white, slightly lighter than Page, so cards stand apart from the page background.
     */
    val Card      = Color.White

    // accents
    val Blue      = Color(0xFF0B63CE)
    val BlueDeep  = Color(0xFF1D4ED8)
    /**
     * Each Soft value is a pale tint of the accent it is named after.
     */
    val BlueSoft  = Color(0xFFEBF3FF)
    val Green     = Color(0xFF047857)
    val GreenSoft = Color(0xFFECFDF5)
    val Amber     = Color(0xFFB45309)
    val AmberSoft = Color(0xFFFFFBEB)
    val Rose      = Color(0xFFDC2626)
    val RoseSoft  = Color(0xFFFEF2F2)
}
