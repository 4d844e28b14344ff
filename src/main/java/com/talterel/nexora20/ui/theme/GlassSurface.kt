package com.talterel.nexora20.ui.theme

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A horizontal gradient of translucent white that fades to transparent
 * on both edges — the "liquid edge" look rather than a hard rule.
 */
val GlassDividerBrush = Brush.horizontalGradient(
    colors = listOf(
        Color.Transparent,
        Color(0x28FFFFFF),
        Color(0x28FFFFFF),
        Color.Transparent,
    ),
)

/** Same as [GlassDividerBrush], with translucent black instead of white. */
val BrightGlassDividerBrush = Brush.horizontalGradient(
    colors = listOf(
        Color.Transparent,
        Color(0x28000000),
        Color(0x28000000),
        Color.Transparent,
    ),
)

/**
 * A clipped surface with a white gradient fill and a white gradient rim
 * border, both taken from [intensity].
 *
 * On Android 12+ [Build.VERSION_CODES.S] (API 31), applies a RenderEffect blur
 * through a graphics layer for a frosted-glass look.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    intensity: GlassIntensity = GlassIntensity.Medium,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // RenderEffect exists only from API 31, so older devices get just the fill and border, with no
    // blur.
    val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The layer holds everything after it in the modifier chain, so the fill, border and
        // content are all blurred.
        Modifier.graphicsLayer {
            // The radius is 18 in pixels, not dp, so the blur looks smaller on denser screens.
            // CLAMP repeats edge pixels rather than fading the edges to transparent.
            renderEffect = RenderEffect
                .createBlurEffect(18f, 18f, Shader.TileMode.CLAMP)
                .asComposeRenderEffect()
        }
    } else Modifier

    // Clipping comes first so the layer, fill and border stay inside the shape. The border is
    // drawn after the background, so the rim sits on top of the fill.
    Box(
        modifier = modifier
            .clip(shape)
            .then(blurModifier)
            .background(intensity.fill, shape)
            .border(BorderStroke(borderWidth, intensity.border), shape),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/**
 * A fully-rounded glass pill (chips, badges, buttons).
 * Renders a tinted version of [tint] at 18 % + border at 35 % for a
 * coloured liquid-glass effect.
 */
@Composable
fun GlassPill(
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
    content: @Composable BoxScope.() -> Unit,
) {
    // The 50 is a percentage, so the corners always form a full capsule whatever the size.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .clip(shape)
            .background(tint.copy(alpha = 0.18f), shape)
            .border(BorderStroke(1.dp, tint.copy(alpha = 0.35f)), shape),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
