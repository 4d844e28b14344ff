package com.talterel.nexora20.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF keeps every color fully opaque. Each palette below
 * defines the same eight roles, so a new palette needs all eight names.
 */
val rubyPrimary = Color(0xFF6E1F2F)
val rubySecondary = Color(0xFF8E3A4A)
/**
 * This tertiary value is repeated in Emerald Glass, Sapphire and Snow, so changing it here leaves
 * those palettes unchanged.
 */
val rubyTertiary = Color(0xFFB8892E)
val rubyBackground = Color(0xFFF7EEF0)
val rubySurface = Color(0xFFFFFBFC)
val rubyOnSurface = Color(0xFF2B0E14)
val rubyVariant = Color(0xFFEDDADF)
val rubyOutline = Color(0xFFD3AEB7)

val tangerinePrimary = Color(0xFF8C4A24)
val tangerineSecondary = Color(0xFFA8653A)
val tangerineTertiary = Color(0xFF1F3A5F)
val tangerineBackground = Color(0xFFF8F1EB)
val tangerineSurface = Color(0xFFFFFCF9)
val tangerineOnSurface = Color(0xFF2E180C)
val tangerineVariant = Color(0xFFEEDFD2)
val tangerineOutline = Color(0xFFD6B9A2)

val citrinePrimary = Color(0xFF8A6A1F)
val citrineSecondary = Color(0xFFA88536)
val citrineTertiary = Color(0xFF1E2A4A)
val citrineBackground = Color(0xFFFAF6EC)
val citrineSurface = Color(0xFFFFFDF8)
val citrineOnSurface = Color(0xFF2A2111)
val citrineVariant = Color(0xFFF0E7D0)
val citrineOutline = Color(0xFFD8C79C)

val limePrimary = Color(0xFF4D5B2A)
val limeSecondary = Color(0xFF6B7A45)
val limeTertiary = Color(0xFFA0522D)
val limeBackground = Color(0xFFF3F4EC)
val limeSurface = Color(0xFFFDFDF9)
val limeOnSurface = Color(0xFF22270F)
val limeVariant = Color(0xFFE5E8D6)
val limeOutline = Color(0xFFC3C9A6)

val emeraldGlassPrimary = Color(0xFF14532D)
val emeraldGlassSecondary = Color(0xFF2F6B47)
val emeraldGlassTertiary = Color(0xFFB8892E)
val emeraldGlassBackground = Color(0xFFEFF5F1)
val emeraldGlassSurface = Color(0xFFFBFDFC)
val emeraldGlassOnSurface = Color(0xFF0C2618)
val emeraldGlassVariant = Color(0xFFDCEAE1)
val emeraldGlassOutline = Color(0xFFA8C8B4)

val turquoisePrimary = Color(0xFF0F5257)
val turquoiseSecondary = Color(0xFF2F7A7F)
val turquoiseTertiary = Color(0xFFC08A3E)
val turquoiseBackground = Color(0xFFEEF5F4)
val turquoiseSurface = Color(0xFFFBFDFD)
val turquoiseOnSurface = Color(0xFF0B2A2C)
val turquoiseVariant = Color(0xFFDAE9E7)
val turquoiseOutline = Color(0xFFA9CBC7)

val sapphirePrimary = Color(0xFF1E3A8A)
val sapphireSecondary = Color(0xFF3B5BA9)
val sapphireTertiary = Color(0xFFB8892E)
val sapphireBackground = Color(0xFFEEF2F8)
val sapphireSurface = Color(0xFFFBFCFE)
val sapphireOnSurface = Color(0xFF0E1A33)
val sapphireVariant = Color(0xFFDDE5F2)
val sapphireOutline = Color(0xFFAFC0DB)

val indigoPrimary = Color(0xFF1B2540)
val indigoSecondary = Color(0xFF3A4A6B)
/**
 * Indigo and Amethyst share this tertiary value.
 */
val indigoTertiary = Color(0xFFC9A24A)
val indigoBackground = Color(0xFFEFF1F5)
val indigoSurface = Color(0xFFFCFCFD)
val indigoOnSurface = Color(0xFF111827)
val indigoVariant = Color(0xFFE0E4EC)
val indigoOutline = Color(0xFFB8C0CF)

val amethystPrimary = Color(0xFF5B2A6E)
val amethystSecondary = Color(0xFF7E4A92)
val amethystTertiary = Color(0xFFC9A24A)
val amethystBackground = Color(0xFFF4EFF6)
val amethystSurface = Color(0xFFFDFBFE)
val amethystOnSurface = Color(0xFF2A1433)
val amethystVariant = Color(0xFFE8DDED)
val amethystOutline = Color(0xFFC9B4D3)

val rosePrimary = Color(0xFF9C4A5A)
val roseSecondary = Color(0xFFB86B78)
/**
 * Rose reuses Citrine's primary value as its tertiary.
 */
val roseTertiary = Color(0xFF8A6A1F)
val roseBackground = Color(0xFFFBF3F1)
val roseSurface = Color(0xFFFFFCFB)
val roseOnSurface = Color(0xFF33161C)
val roseVariant = Color(0xFFF2E0DD)
val roseOutline = Color(0xFFDDB9B4)

val snowPrimary = Color(0xFF1F2937)
val snowSecondary = Color(0xFF475569)
val snowTertiary = Color(0xFFB8892E)
/**
 * Background and surface are both pure white here, so the two roles cannot be told apart by color.
 */
val snowBackground = Color(0xFFFFFFFF)
val snowSurface = Color(0xFFFFFFFF)
val snowOnSurface = Color(0xFF0F172A)
val snowVariant = Color(0xFFF3F4F6)
val snowOutline = Color(0xFFD1D5DB)

/**
 * Every Onyx value, tertiary included, has equal red, green and blue parts, unlike the colored
 * tertiaries of the other palettes.
 */
val onyxPrimary = Color(0xFF18181B)
val onyxSecondary = Color(0xFF52525B)
val onyxTertiary = Color(0xFF71717A)
val onyxBackground = Color(0xFFFFFFFF)
val onyxSurface = Color(0xFFFFFFFF)
val onyxOnSurface = Color(0xFF18181B)
val onyxVariant = Color(0xFFF4F4F5)
val onyxOutline = Color(0xFFD4D4D8)
