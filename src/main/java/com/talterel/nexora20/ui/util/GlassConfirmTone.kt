package com.talterel.nexora20.ui.util

/**
 * Adding a tone breaks any exhaustive when over these values.
 */
enum class GlassConfirmTone { Primary, Destructive }
