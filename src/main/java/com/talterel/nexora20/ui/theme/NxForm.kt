package com.talterel.nexora20.ui.theme

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared layout tokens for form screens.
 * Sizes read from [LocalNxCompact] switch between compact and regular values.
 */
object NxForm {

    // ── Colors ────────────────────────────────────────────────────────────────
    val Bg      = Color(0xFFF7F8FA)
    val Card    = Color.White
    val Brand   = Color(0xFF0068E0)
    val OnBrand = Color.White
    val Text1   = Color(0xFF1C2430)
    val Text2   = Color(0xFF596777)
    val Hint    = Color(0xFF8A94A3)
    val Border  = Color(0xFFD8DEE7)
    val Divider = Color(0xFFE6EAF0)
    val Track   = Color(0xFFEEF1F5)

    // ── Spacing ───────────────────────────────────────────────────────────────
    val Margin: Dp     = 8.dp
    /**
     * These match NxSpace.screen and NxSpace.section but are declared separately, so edits here do
     * not reach NxSpace.
     */
    val SectionGap: Dp = 24.dp

    // ── Text sizes ────────────────────────────────────────────────────────────
    @get:Composable val ScreenTitle: TextUnit get() = if (LocalNxCompact.current) 17.sp else 23.sp
    /**
     * These getters read LocalNxCompact, so they can only be called from composable code and
     * return the current compact value on each read.
     */
    @get:Composable val SectionTitle: TextUnit get() = if (LocalNxCompact.current) 15.sp else 21.sp
    @get:Composable val ItemName: TextUnit     get() = if (LocalNxCompact.current) 14.sp else 19.sp
    @get:Composable val InputValue: TextUnit   get() = if (LocalNxCompact.current) 14.sp else 19.sp
    @get:Composable val Label: TextUnit        get() = if (LocalNxCompact.current) 12.sp else 17.sp
    @get:Composable val TotalAmount: TextUnit  get() = if (LocalNxCompact.current) 18.sp else 25.sp

    // ── Dimensions ────────────────────────────────────────────────────────────
    @get:Composable val FieldHeight: Dp  get() = if (LocalNxCompact.current) 44.dp else 68.dp
    /**
     * Unlike the other sizes here, compact mode gives the larger value: 12.dp compact against
     * 10.dp regular.
     */
    @get:Composable val Radius: Dp       get() = if (LocalNxCompact.current) 12.dp else 10.dp
    @get:Composable val FieldGap: Dp     get() = if (LocalNxCompact.current) 10.dp else 12.dp
    /**
     * This value does not change with compact mode. It equals the compact Radius and is larger
     * than the regular one.
     */
    val CardRadius: Dp = 12.dp
    @get:Composable val ButtonHeight: Dp get() = if (LocalNxCompact.current) 44.dp else 60.dp
    @get:Composable val CaptureButton: Dp get() = if (LocalNxCompact.current) 32.dp else 50.dp

    /**
     * Composable because OutlinedTextFieldDefaults.colors is. States not set here, such as
     * disabled and error, keep the Material theme defaults.
     */
    @Composable
    fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor      = Text1,
        unfocusedTextColor    = Text1,
        focusedContainerColor = Card,
        unfocusedContainerColor = Card,
        focusedBorderColor    = Brand,
        focusedLabelColor     = Text2,
        unfocusedBorderColor  = Border,
        focusedTrailingIconColor = Text2,
        unfocusedLabelColor      = Text2,
        focusedPlaceholderColor   = Hint,
        unfocusedPlaceholderColor = Hint,
        unfocusedTrailingIconColor = Text2,
        cursorColor               = Brand,
    )
}
