package com.talterel.nexora20.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF keeps every color fully opaque. Each palette below
 * defines the same eight roles, so a new palette needs all eight names.
 */
val RubyPrimary = Color(0xFF6E1F2F)
val RubySecondary = Color(0xFF8E3A4A)
/**
 * This tertiary value is repeated in Emerald Glass, Sapphire and Snow, so changing it here leaves
 * those palettes unchanged.
 */
val RubyTertiary = Color(0xFFB8892E)
val RubyBackground = Color(0xFFF7EEF0)
val RubySurface = Color(0xFFFFFBFC)
val RubyOnSurface = Color(0xFF2B0E14)
val RubyVariant = Color(0xFFEDDADF)
val RubyOutline = Color(0xFFD3AEB7)

val TangerinePrimary = Color(0xFF8C4A24)
val TangerineSecondary = Color(0xFFA8653A)
val TangerineTertiary = Color(0xFF1F3A5F)
val TangerineBackground = Color(0xFFF8F1EB)
val TangerineSurface = Color(0xFFFFFCF9)
val TangerineOnSurface = Color(0xFF2E180C)
val TangerineVariant = Color(0xFFEEDFD2)
val TangerineOutline = Color(0xFFD6B9A2)

val CitrinePrimary = Color(0xFF8A6A1F)
val CitrineSecondary = Color(0xFFA88536)
val CitrineTertiary = Color(0xFF1E2A4A)
val CitrineBackground = Color(0xFFFAF6EC)
val CitrineSurface = Color(0xFFFFFDF8)
val CitrineOnSurface = Color(0xFF2A2111)
val CitrineVariant = Color(0xFFF0E7D0)
val CitrineOutline = Color(0xFFD8C79C)

val LimePrimary = Color(0xFF4D5B2A)
val LimeSecondary = Color(0xFF6B7A45)
val LimeTertiary = Color(0xFFA0522D)
val LimeBackground = Color(0xFFF3F4EC)
val LimeSurface = Color(0xFFFDFDF9)
val LimeOnSurface = Color(0xFF22270F)
val LimeVariant = Color(0xFFE5E8D6)
val LimeOutline = Color(0xFFC3C9A6)

val EmeraldGlassPrimary = Color(0xFF14532D)
val EmeraldGlassSecondary = Color(0xFF2F6B47)
val EmeraldGlassTertiary = Color(0xFFB8892E)
val EmeraldGlassBackground = Color(0xFFEFF5F1)
val EmeraldGlassSurface = Color(0xFFFBFDFC)
val EmeraldGlassOnSurface = Color(0xFF0C2618)
val EmeraldGlassVariant = Color(0xFFDCEAE1)
val EmeraldGlassOutline = Color(0xFFA8C8B4)

val TurquoisePrimary = Color(0xFF0F5257)
val TurquoiseSecondary = Color(0xFF2F7A7F)
val TurquoiseTertiary = Color(0xFFC08A3E)
val TurquoiseBackground = Color(0xFFEEF5F4)
val TurquoiseSurface = Color(0xFFFBFDFD)
val TurquoiseOnSurface = Color(0xFF0B2A2C)
val TurquoiseVariant = Color(0xFFDAE9E7)
val TurquoiseOutline = Color(0xFFA9CBC7)

val SapphirePrimary = Color(0xFF1E3A8A)
val SapphireSecondary = Color(0xFF3B5BA9)
val SapphireTertiary = Color(0xFFB8892E)
val SapphireBackground = Color(0xFFEEF2F8)
val SapphireSurface = Color(0xFFFBFCFE)
val SapphireOnSurface = Color(0xFF0E1A33)
val SapphireVariant = Color(0xFFDDE5F2)
val SapphireOutline = Color(0xFFAFC0DB)

val IndigoPrimary = Color(0xFF1B2540)
val IndigoSecondary = Color(0xFF3A4A6B)
/**
 * Indigo and Amethyst share this tertiary value.
 */
val IndigoTertiary = Color(0xFFC9A24A)
val IndigoBackground = Color(0xFFEFF1F5)
val IndigoSurface = Color(0xFFFCFCFD)
val IndigoOnSurface = Color(0xFF111827)
val IndigoVariant = Color(0xFFE0E4EC)
val IndigoOutline = Color(0xFFB8C0CF)

val AmethystPrimary = Color(0xFF5B2A6E)
val AmethystSecondary = Color(0xFF7E4A92)
val AmethystTertiary = Color(0xFFC9A24A)
val AmethystBackground = Color(0xFFF4EFF6)
val AmethystSurface = Color(0xFFFDFBFE)
val AmethystOnSurface = Color(0xFF2A1433)
val AmethystVariant = Color(0xFFE8DDED)
val AmethystOutline = Color(0xFFC9B4D3)

val RosePrimary = Color(0xFF9C4A5A)
val RoseSecondary = Color(0xFFB86B78)
/**
 * Rose reuses Citrine's primary value as its tertiary.
 */
val RoseTertiary = Color(0xFF8A6A1F)
val RoseBackground = Color(0xFFFBF3F1)
val RoseSurface = Color(0xFFFFFCFB)
val RoseOnSurface = Color(0xFF33161C)
val RoseVariant = Color(0xFFF2E0DD)
val RoseOutline = Color(0xFFDDB9B4)

val SnowPrimary = Color(0xFF1F2937)
val SnowSecondary = Color(0xFF475569)
val SnowTertiary = Color(0xFFB8892E)
/**
 * Background and surface are both pure white here, so the two roles cannot be told apart by color.
 */
val SnowBackground = Color(0xFFFFFFFF)
val SnowSurface = Color(0xFFFFFFFF)
val SnowOnSurface = Color(0xFF0F172A)
val SnowVariant = Color(0xFFF3F4F6)
val SnowOutline = Color(0xFFD1D5DB)

/**
 * Every Onyx value, tertiary included, has equal red, green and blue parts, unlike the colored
 * tertiaries of the other palettes.
 */
val OnyxPrimary = Color(0xFF18181B)
val OnyxSecondary = Color(0xFF52525B)
val OnyxTertiary = Color(0xFF71717A)
val OnyxBackground = Color(0xFFFFFFFF)
val OnyxSurface = Color(0xFFFFFFFF)
val OnyxOnSurface = Color(0xFF18181B)
val OnyxVariant = Color(0xFFF4F4F5)
val OnyxOutline = Color(0xFFD4D4D8)
