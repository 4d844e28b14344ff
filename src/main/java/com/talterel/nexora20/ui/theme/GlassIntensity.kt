package com.talterel.nexora20.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Controls how opaque the white fill and border are on a [GlassSurface].
 *
 * The Bright variants use a much higher fill and border alpha than the
 * Subtle / Medium / Strong ones.
 */
enum class GlassIntensity(
    internal val fillAlphaTop: Float,
    internal val fillAlphaBot: Float,
    internal val borderAlphaTop: Float,
    internal val borderAlphaBot: Float,
) {
    /**
     * Every top alpha exceeds its bottom alpha, so fill and rim fade toward the bottom edge.
     * Values must stay within 0..1 because they feed Color.copy(alpha).
     */
    Subtle(0.04f, 0.02f, 0.12f, 0.06f),
    Medium(0.08f, 0.04f, 0.22f, 0.09f),
    Strong(0.14f, 0.07f, 0.35f, 0.14f),

    // high-alpha variants
    BrightSubtle(0.40f, 0.30f, 0.70f, 0.50f),
    BrightMedium(0.60f, 0.45f, 0.85f, 0.65f),
    BrightStrong(0.80f, 0.65f, 0.95f, 0.80f),
    /**
     * This semicolon ends the entry list; the brush properties follow it.
     */
    ;

    /** Vertical gradient white-to-white fill brush. */
    internal val fill: Brush
        get() = Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = fillAlphaTop),
                Color.White.copy(alpha = fillAlphaBot),
            ),
        )

    /** Vertical gradient white-to-white border brush. */
    internal val border: Brush
        get() = Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = borderAlphaTop),
                Color.White.copy(alpha = borderAlphaBot),
            ),
        )
}
