package com.talterel.nexora20.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed spacing values that do not depend on compact mode.
 */
object NxSpace {
    // Screen / section margins
    val screen: Dp      = 8.dp
    /**
     * This matches NxForm.SectionGap, and screen matches NxForm.margin. Editing one object leaves
     * the other unchanged.
     */
    val section: Dp     = 24.dp
    val item: Dp        = 12.dp

    // Card paddings
    val cardH: Dp       = 18.dp
    val cardV: Dp       = 16.dp

    // Bottom padding
    val bottomClear: Dp = 112.dp
}
