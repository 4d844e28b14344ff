package com.talterel.nexora20.ui.theme

import android.app.Activity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.talterel.nexora20.ui.util.KeyboardGapBringIntoViewSpec
import kotlin.ranges.coerceAtMost

/**
 * A value of 1.00 means text never renders larger than the default size, though smaller user
 * scales are still honored.
 */
const val MAX_FONT_SCALE = 1.00f

// Define Glass Themed Color Schemes
private val RubyGlassScheme = lightColorScheme(
    primary = rubyPrimary,
    onPrimary = Color.White,
    primaryContainer = rubyVariant, // Variant
    onPrimaryContainer = rubyOnSurface,
    secondary = rubySecondary,
    onSecondary = Color.White,
    secondaryContainer = rubyBackground,
    onSecondaryContainer = rubyOnSurface,
    tertiary = rubyTertiary,
    onTertiary = Color.White,
    background = rubyBackground,
    onBackground = rubyOnSurface,
    surface = rubySurface,
    onSurface = rubyOnSurface,
    surfaceVariant = rubyVariant, // Variant
    onSurfaceVariant = rubyOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = rubyOutline,
    outlineVariant = rubyVariant
)

private val TangerineGlassScheme = lightColorScheme(
    primary = tangerinePrimary,
    onPrimary = Color.White,
    primaryContainer = tangerineVariant, // Variant
    onPrimaryContainer = tangerineOnSurface,
    secondary = tangerineSecondary,
    onSecondary = Color.White,
    secondaryContainer = tangerineBackground,
    onSecondaryContainer = tangerineOnSurface,
    tertiary = tangerineTertiary,
    onTertiary = Color.White,
    background = tangerineBackground,
    onBackground = tangerineOnSurface,
    surface = tangerineSurface,
    onSurface = tangerineOnSurface,
    surfaceVariant = tangerineVariant, // Variant
    onSurfaceVariant = tangerineOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = tangerineOutline,
    outlineVariant = tangerineVariant
)

private val CitrineGlassScheme = lightColorScheme(
    primary = citrinePrimary,
    onPrimary = Color.White,
    primaryContainer = citrineVariant, // Variant
    onPrimaryContainer = citrineOnSurface,
    secondary = citrineSecondary,
    onSecondary = Color.White,
    secondaryContainer = citrineBackground,
    onSecondaryContainer = citrineOnSurface,
    tertiary = citrineTertiary,
    onTertiary = Color.White,
    background = citrineBackground,
    onBackground = citrineOnSurface,
    surface = citrineSurface,
    onSurface = citrineOnSurface,
    surfaceVariant = citrineVariant, // Variant
    onSurfaceVariant = citrineOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = citrineOutline,
    outlineVariant = citrineVariant
)

private val LimeGlassScheme = lightColorScheme(
    primary = limePrimary,
    onPrimary = Color.White,
    primaryContainer = limeVariant, // Variant
    onPrimaryContainer = limeOnSurface,
    secondary = limeSecondary,
    onSecondary = Color.White,
    secondaryContainer = limeBackground,
    onSecondaryContainer = limeOnSurface,
    tertiary = limeTertiary,
    onTertiary = Color.White,
    background = limeBackground,
    onBackground = limeOnSurface,
    surface = limeSurface,
    onSurface = limeOnSurface,
    surfaceVariant = limeVariant, // Variant
    onSurfaceVariant = limeOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = limeOutline,
    outlineVariant = limeVariant
)

private val EmeraldGlassScheme = lightColorScheme(
    primary = emeraldGlassPrimary,
    onPrimary = Color.White,
    primaryContainer = emeraldGlassVariant, // Variant
    onPrimaryContainer = emeraldGlassOnSurface,
    secondary = emeraldGlassSecondary,
    onSecondary = Color.White,
    secondaryContainer = emeraldGlassBackground,
    onSecondaryContainer = emeraldGlassOnSurface,
    tertiary = emeraldGlassTertiary,
    onTertiary = Color.White,
    background = emeraldGlassBackground,
    onBackground = emeraldGlassOnSurface,
    surface = emeraldGlassSurface,
    onSurface = emeraldGlassOnSurface,
    surfaceVariant = emeraldGlassVariant, // Variant
    onSurfaceVariant = emeraldGlassOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = emeraldGlassOutline,
    outlineVariant = emeraldGlassVariant
)

private val TurquoiseGlassScheme = lightColorScheme(
    primary = turquoisePrimary,
    onPrimary = Color.White,
    primaryContainer = turquoiseVariant, // Variant
    onPrimaryContainer = turquoiseOnSurface,
    secondary = turquoiseSecondary,
    onSecondary = Color.White,
    secondaryContainer = turquoiseBackground,
    onSecondaryContainer = turquoiseOnSurface,
    tertiary = turquoiseTertiary,
    onTertiary = Color.White,
    background = turquoiseBackground,
    onBackground = turquoiseOnSurface,
    surface = turquoiseSurface,
    onSurface = turquoiseOnSurface,
    surfaceVariant = turquoiseVariant, // Variant
    onSurfaceVariant = turquoiseOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = turquoiseOutline,
    outlineVariant = turquoiseVariant
)

private val SapphireGlassScheme = lightColorScheme(
    primary = sapphirePrimary,
    onPrimary = Color.White,
    primaryContainer = sapphireVariant, // Variant
    onPrimaryContainer = sapphireOnSurface,
    secondary = sapphireSecondary,
    onSecondary = Color.White,
    secondaryContainer = sapphireBackground,
    onSecondaryContainer = sapphireOnSurface,
    tertiary = sapphireTertiary,
    onTertiary = Color.White,
    background = sapphireBackground,
    onBackground = sapphireOnSurface,
    surface = sapphireSurface,
    onSurface = sapphireOnSurface,
    surfaceVariant = sapphireVariant, // Variant
    onSurfaceVariant = sapphireOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = sapphireOutline,
    outlineVariant = sapphireVariant
)

private val IndigoGlassScheme = lightColorScheme(
    primary = indigoPrimary,
    onPrimary = Color.White,
    primaryContainer = indigoVariant, // Variant
    onPrimaryContainer = indigoOnSurface,
    secondary = indigoSecondary,
    onSecondary = Color.White,
    secondaryContainer = indigoBackground,
    onSecondaryContainer = indigoOnSurface,
    tertiary = indigoTertiary,
    onTertiary = Color.White,
    background = indigoBackground,
    onBackground = indigoOnSurface,
    surface = indigoSurface,
    onSurface = indigoOnSurface,
    surfaceVariant = indigoVariant, // Variant
    onSurfaceVariant = indigoOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = indigoOutline,
    outlineVariant = indigoVariant
)

private val AmethystGlassScheme = lightColorScheme(
    primary = amethystPrimary,
    onPrimary = Color.White,
    primaryContainer = amethystVariant, // Variant
    onPrimaryContainer = amethystOnSurface,
    secondary = amethystSecondary,
    onSecondary = Color.White,
    secondaryContainer = amethystBackground,
    onSecondaryContainer = amethystOnSurface,
    tertiary = amethystTertiary,
    onTertiary = Color.White,
    background = amethystBackground,
    onBackground = amethystOnSurface,
    surface = amethystSurface,
    onSurface = amethystOnSurface,
    surfaceVariant = amethystVariant, // Variant
    onSurfaceVariant = amethystOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = amethystOutline,
    outlineVariant = amethystVariant
)

private val RoseGlassScheme = lightColorScheme(
    primary = rosePrimary,
    onPrimary = Color.White,
    primaryContainer = roseVariant, // Variant
    onPrimaryContainer = roseOnSurface,
    secondary = roseSecondary,
    onSecondary = Color.White,
    secondaryContainer = roseBackground,
    onSecondaryContainer = roseOnSurface,
    tertiary = roseTertiary,
    onTertiary = Color.White,
    background = roseBackground,
    onBackground = roseOnSurface,
    surface = roseSurface,
    onSurface = roseOnSurface,
    surfaceVariant = roseVariant, // Variant
    onSurfaceVariant = roseOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = roseOutline,
    outlineVariant = roseVariant
)

/**
 * secondaryContainer uses Variant here, not background as in the colored schemes. Roles not
 * listed, including the surfaceContainer levels, keep lightColorScheme's defaults, since the
 * tuning step skips this theme.
 */
private val SnowGlassScheme = lightColorScheme(
    primary = snowPrimary,
    onPrimary = Color.White,
    primaryContainer = snowVariant, // Variant
    onPrimaryContainer = snowOnSurface,
    secondary = snowSecondary,
    onSecondary = Color.White,
    secondaryContainer = snowVariant, // Variant
    onSecondaryContainer = snowOnSurface,
    tertiary = snowTertiary,
    onTertiary = Color.White,
    background = snowBackground,
    onBackground = snowOnSurface,
    surface = snowSurface,
    onSurface = snowOnSurface,
    surfaceVariant = snowVariant, // Variant
    onSurfaceVariant = snowOnSurface,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = snowOutline,
    outlineVariant = snowVariant
)

/**
 * Unlike the other schemes, error here is black rather than 0xFFBA1A1A. Onyx, like Snow, also uses
 * Variant for secondaryContainer.
 */
private val OnyxGlassScheme = lightColorScheme(
    primary = onyxPrimary,
    onPrimary = Color.White,
    primaryContainer = onyxVariant, // Variant
    onPrimaryContainer = onyxOnSurface,
    secondary = onyxSecondary,
    onSecondary = Color.White,
    secondaryContainer = onyxVariant, // Variant
    onSecondaryContainer = onyxOnSurface,
    tertiary = onyxTertiary,
    onTertiary = Color.White,
    background = onyxBackground,
    onBackground = onyxOnSurface,
    surface = onyxSurface,
    onSurface = onyxOnSurface,
    surfaceVariant = onyxVariant, // Variant
    onSurfaceVariant = onyxOnSurface,
    error = Color(0xFF000000),
    onError = Color.White,
    outline = onyxOutline,
    outlineVariant = onyxVariant
)

// True when the user is on the Onyx (monochrome) theme.
val LocalIsMonochromeTheme = compositionLocalOf { false }

/**
 * Matching is case-insensitive. Any unknown name falls back to Sapphire for both the color scheme
 * and the background brush. The monochrome flag is set only for "onyx_glass", not for Snow.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Nexora20Theme(
    themeName: String = "sapphire_glass",
    content: @Composable () -> Unit
) {
    // 1. Select the Color Scheme based on the requested theme name
    val colorScheme = when (themeName.lowercase()) {
        "ruby_glass" -> RubyGlassScheme
        "tangerine_glass" -> TangerineGlassScheme
        "citrine_glass" -> CitrineGlassScheme
        "lime_glass" -> LimeGlassScheme
        "emerald_glass" -> EmeraldGlassScheme
        "turquoise_glass" -> TurquoiseGlassScheme
        "sapphire_glass" -> SapphireGlassScheme
        "indigo_glass" -> IndigoGlassScheme
        "amethyst_glass" -> AmethystGlassScheme
        "rose_glass" -> RoseGlassScheme
        "snow_glass" -> SnowGlassScheme
        "onyx_glass" -> OnyxGlassScheme
        else -> SapphireGlassScheme // Default fallback
    }
    
    // Extract glass background brush from current theme name
    val glassBackgroundBrush = when (themeName.lowercase()) {
        "ruby_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(rubyVariant, rubyBackground, rubySurface)
        )
        "tangerine_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(tangerineVariant, tangerineBackground, tangerineSurface)
        )
        "citrine_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(citrineVariant, citrineBackground, citrineSurface)
        )
        "lime_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(limeVariant, limeBackground, limeSurface)
        )
        "emerald_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(emeraldGlassVariant, emeraldGlassBackground, emeraldGlassSurface)
        )
        "turquoise_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(turquoiseVariant, turquoiseBackground, turquoiseSurface)
        )
        "sapphire_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(sapphireVariant, sapphireBackground, sapphireSurface)
        )
        "indigo_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(indigoVariant, indigoBackground, indigoSurface)
        )
        "amethyst_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(amethystVariant, amethystBackground, amethystSurface)
        )
        "rose_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(roseVariant, roseBackground, roseSurface)
        )
        "snow_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(
                androidx.compose.ui.graphics.Color.White,
                androidx.compose.ui.graphics.Color.White
            )
        )
        "onyx_glass" -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(
                androidx.compose.ui.graphics.Color.White,
                androidx.compose.ui.graphics.Color.White
            )
        )
        else -> androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(sapphireVariant, sapphireBackground, sapphireSurface)
        )
    }


    // 2. Configure Status Bar and Navigation Bar
    val view = LocalView.current
    // In the layout preview there is no Activity window to configure, so the bar styling is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so switching themes re-applies the
        // bar colors and icon modes.
        SideEffect {
            // The view's context must be the Activity itself. Any other context type makes this
            // cast throw.
            val window = (view.context as Activity).window
            
            // For edge-to-edge, use transparent status bar
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            // This reads the untuned colorScheme, not tunedColorScheme. For colored themes the nav
            // bar therefore takes the scheme's own background, not the 2.5% blend the content is
            // painted with.
            window.navigationBarColor = colorScheme.background.toArgb()
            
            // The status bar is transparent, so its icon shade follows primaryContainer instead of
            // a bar color.
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Use 'primaryContainer' for status bar icons contrast
            insetsController.isAppearanceLightStatusBars = colorScheme.primaryContainer.luminance() > 0.5f
            // A background with luminance above 0.5 counts as light, which switches the navigation
            // bar to dark icons.
            insetsController.isAppearanceLightNavigationBars = colorScheme.background.luminance() > 0.5f
        }
    }
    
    // Keep focused input fields above the keyboard by an extra 64dp gap.
    val density = LocalDensity.current
    // The gap is converted with the incoming density. For example, 64dp at density 2.75 gives
    // 176px. The font-scale cap below doesn't change density, so this stays consistent inside the
    // theme.
    val extraBringIntoViewPx = with(density) { 64.dp.toPx() }
    // The spec is rebuilt only when the pixel gap changes, such as after a density change, not on
    // every recomposition.
    val keyboardGapSpec = remember(extraBringIntoViewPx) {
        KeyboardGapBringIntoViewSpec(extraBringIntoViewPx)
    }

    // Snow and Onyx skip all tinting below. They keep their scheme untouched and get a solid-white
    // page brush. The comparison uses the lowercased name, so "Snow_Glass" matches too.
    val isOnyxLike = themeName.lowercase() in setOf("snow_glass", "onyx_glass")
    val tunedColorScheme = if (isOnyxLike) {
        colorScheme // Snow/Onyx: leave exactly as-is.
    } else {
        // Colored themes: pull surfaces from white slightly towards the theme
        // primary color so the surface levels stay distinct.
        val blend025 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.025f)
        // Each blend is White moved toward primary by the given fraction. For example, a primary
        // channel of 32 at 0.06 gives 255 + (32 - 255) × 0.06 ≈ 242.
        val blend06 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.06f)
        val blend03 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.03f)
        val blend05 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.05f)
        val blend09 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.09f)
        val blend12 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.12f)
        // Container levels get more tint as they rise: Lowest 3%, Low 5%, Container 9%, High 12%,
        // Highest 16%. Background (2.5%) and surfaceVariant (6%) sit among them. Keep the
        // fractions ascending so the levels stay ordered.
        val blend16 = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.16f)

        // copy keeps every role not listed. For colored themes, the background, surface and
        // container values from the schemes above are replaced here.
        colorScheme.copy(
            secondaryContainer = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.White, colorScheme.primary, 0.30f),
            onSecondaryContainer = androidx.compose.ui.graphics.lerp(androidx.compose.ui.graphics.Color.Black, colorScheme.primary, 0.55f),
            // Surface Colors: provide distinct depth levels from Lowest to Highest
            background = blend025,
            surface = androidx.compose.ui.graphics.Color.White,
            surfaceVariant = blend06,
            surfaceContainerLowest = blend03,
            surfaceContainerLow = blend05,
            surfaceContainer = blend09,
            surfaceContainerHigh = blend12,
            surfaceContainerHighest = blend16,
        )
    }

    // The page gradient runs from 4.5% primary at the top to 1.5% at the bottom. Snow and Onyx get
    // their all-white gradient instead.
    val expressiveBackgroundBrush = if (isOnyxLike) {
        glassBackgroundBrush
    } else {
        // Colored themes: a barely-there primary tint over white.
        androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(
                androidx.compose.ui.graphics.lerp(
                    androidx.compose.ui.graphics.Color.White,
                    colorScheme.primary,
                    0.045f
                ),
                androidx.compose.ui.graphics.lerp(
                    androidx.compose.ui.graphics.Color.White,
                    colorScheme.primary,
                    0.015f
                )
            )
        )
    }

    // Everything inside sees the tuned scheme, the capped font scale, the keyboard gap spec and
    // the monochrome flag.
    androidx.compose.material3.MaterialTheme(
        colorScheme = tunedColorScheme,
        typography = Typography, // Uses the typography from Type.kt
        content = {
            // Cap the effective font scale at MAX_FONT_SCALE; a smaller
            // user-chosen scale is kept as-is.
            val systemDensity = LocalDensity.current
            val calmDensity = remember(systemDensity) {
                // Only fontScale is capped. For example, a system scale of 1.3 becomes 1.0, while
                // 0.85 stays 0.85. Pixel density is unchanged, so dp sizes don't move and only sp
                // text is affected.
                Density(
                    density = systemDensity.density,
                    fontScale = systemDensity.fontScale.coerceAtMost(MAX_FONT_SCALE)
                )
            }
            CompositionLocalProvider(
                LocalDensity provides calmDensity,
                LocalBringIntoViewSpec provides keyboardGapSpec,
                // True only on Onyx.
                LocalIsMonochromeTheme provides (themeName.lowercase() == "onyx_glass")
            ) {
                // The box fills the screen and paints the theme brush behind all content. Removing
                // it leaves screens without the tinted page background.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(expressiveBackgroundBrush),
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
        }
    )
}
