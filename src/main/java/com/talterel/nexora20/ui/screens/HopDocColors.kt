package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme

private object HopDocColors {
    val pageBg = Color(0xFFE2E8F0)
    val sheet = Color.White
    val ink = Color(0xFF0F172A)
    val muted = Color(0xFF64748B)
    val border = Color(0xFFCBD5E1)
    val softBorder = Color(0xFFE2E8F0)
    val softFill = Color(0xFFF8FAFC)
    /**
     * Held as Compose state so composables reading accent or tableHeader recompose when the print
     * accent changes. Monochrome themes ignore it.
     */
    val printAccent: MutableState<Color> = mutableStateOf(Color(0xFF1D4ED8))
    private val accentColor: Color
        get() = printAccent.value
    private val accentMono = Color(0xFF2B2B2B)
    private val accentSoftColor = Color(0xFF0EA5E9)
    private val accentSoftMono = Color(0xFF8C8C8C)
    // Grand-total strip uses the same dark fill in every theme.
    val totalBar = Color(0xFF0F172A)
    private val closeRedColor = Color(0xFFDC2626)
    private val closeRedMono = Color(0xFF5A5A5A)

    val accent: Color
        @Composable get() = if (LocalIsMonochromeTheme.current) accentMono else accentColor
    val accentSoft: Color
        @Composable get() = if (LocalIsMonochromeTheme.current) accentSoftMono else accentSoftColor
    val tableHeader: Color
        @Composable get() = if (LocalIsMonochromeTheme.current) accentMono else accentColor
    // Closing-position red; a neutral grey in monochrome themes.
    val closeRed: Color
        @Composable get() = if (LocalIsMonochromeTheme.current) closeRedMono else closeRedColor
}
