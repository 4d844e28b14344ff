package com.talterel.nexora20.ui.hop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CurrencyRupee
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.ui.graphics.vector.ImageVector

/*
 * HopMockIcons — the glyphs Hop uses for revenue, cost of goods, profit
 * and margin.
 */
object HopMockIcons {
    val revenue: ImageVector = Icons.Outlined.ArrowUpward
    val cogs: ImageVector    = Icons.Outlined.Inventory2
    /**
     * Only profit gets the rupee glyph; revenue uses an arrow and margin a percent sign, so the
     * four stay distinct.
     */
    val profit: ImageVector  = Icons.Outlined.CurrencyRupee
    val margin: ImageVector  = Icons.Outlined.Percent
}
