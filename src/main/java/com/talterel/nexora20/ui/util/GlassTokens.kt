package com.talterel.nexora20.ui.util

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/**
 * Shared glass design tokens.
 *
 * Every colour here is sourced from [MaterialTheme.colorScheme], so the glass look follows the
 * active theme. Dark vs. light mode is resolved from the `surface` luminance.
 */
object GlassTokens {

    /** Corner radius shared by every glass sheet surface. */
    val shape = RoundedCornerShape(28.dp)

    /** Corner radius shared by every primary glass button (Cancel / Delete / Save). */
    val btnShape = RoundedCornerShape(16.dp)

    /** Corner radius shared by every glass text field / picker field. */
    val fieldShape = RoundedCornerShape(14.dp)

    /** True when the active scheme's surface is dark. */
    val isDark: Boolean
        /**
         * Relative luminance runs from 0 to 1, so any scheme whose surface sits at or above
         * mid-grey counts as light. Every getter that switches on dark mode reads the theme again
         * through this.
         */
        @Composable get() = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    // ── Modal scrim / overlay cards ───────────────────────────────────────────

    /** Translucent sheet-scrim overlay — dims whatever is rendered underneath the modal. */
    val scrimTop: Color @Composable get() = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f)
    /**
     * Alpha rises from 0.55 through 0.66 to 0.74, so the scrim dims most towards the bottom.
     */
    val scrimMid: Color @Composable get() = MaterialTheme.colorScheme.scrim.copy(alpha = 0.66f)
    val scrimBottom: Color @Composable get() = MaterialTheme.colorScheme.scrim.copy(alpha = 0.74f)

    /** Near-opaque gradient card fill. */
    val cardTop: Color
        /**
         * Light mode takes plain white rather than a scheme container colour.
         */
        @Composable get() = if (isDark) MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.97f)
        else Color.White.copy(alpha = 0.98f)
    val cardMid: Color
        @Composable get() = MaterialTheme.colorScheme.surface.copy(alpha = 0.99f)
    val cardBottom: Color
        /**
         * Fully opaque, so the card gradient ends solid: 0.97 or 0.98, then 0.99, then 1.0.
         */
        @Composable get() = MaterialTheme.colorScheme.surface

    /** Border strokes — `onSurface` tints, stronger in dark mode. */
    val borderBright: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.55f else 0.30f)
    /**
     * Fainter companion to borderBright, at roughly a third of its alpha.
     */
    val borderSoft: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.18f else 0.10f)

    // ── Text ──────────────────────────────────────────────────────────────────

    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
    val textMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f)

    // ── Buttons ───────────────────────────────────────────────────────────────

    /** Cancel button fill + border — a neutral, low-alpha translucent fill. */
    val cancelFill: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.14f else 0.06f)
    val cancelBorder: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.30f else 0.16f)

    /** Delete button — fully opaque error colour and a darker variant. */
    val deleteRed: Color @Composable get() = MaterialTheme.colorScheme.error
    /**
     * Blends a quarter of the way from the error colour towards black, so the deep end always
     * tracks the theme's error hue.
     */
    val deleteRedDeep: Color @Composable get() = lerp(MaterialTheme.colorScheme.error, Color.Black, 0.25f)

    /** Save button — fully opaque primary → tertiary gradient. */
    val saveBlue: Color @Composable get() = MaterialTheme.colorScheme.primary
    val savePurple: Color @Composable get() = MaterialTheme.colorScheme.tertiary

    // ── Fields / pickers / rows ───────────────────────────────────────────────

    val fieldFill: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.10f else 0.045f)
    val fieldBorder: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.22f else 0.14f)
    val rowFill: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.08f else 0.035f)
    /**
     * Tinted with primary rather than onSurface, so the active row picks up the accent colour.
     */
    val rowActive: Color @Composable get() = MaterialTheme.colorScheme.primary.copy(alpha = if (isDark) 0.28f else 0.16f)
}
