package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB with alpha in the top byte; eyebrow 0xBF is about 75% opaque.
 */
internal object SoPackWebColors {
    val cyan = Color(0xFF25E0FF)
    val cyanSoft = Color(0xFF7CF5FF)
    val cyanCoreHi = Color(0xFF9EF7FF)
    /**
     * Same value as cyan.
     */
    val cyanCoreMid = Color(0xFF25E0FF)
    val cyanCoreLo = Color(0xFF0EA5E9)
    val title = Color(0xFFEAF0FB)
    val tip = Color(0xFF8B96B8)
    val hint = Color(0xFF4B5474)
    val eyebrow = Color(0xBF7CF5FF)
    val cardTop = Color(0xF5121C30)
    val cardBottom = Color(0xFA080C18)
    val backdrop = Color(0xB803060E)
    val emerald = Color(0xFF34D399)
    val emeraldSoft = Color(0xFF6EE7B7)
    val emeraldHi = Color(0xFFA7F3D0)
    val emeraldLo = Color(0xFF059669)
}
