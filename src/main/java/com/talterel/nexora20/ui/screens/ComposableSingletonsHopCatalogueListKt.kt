package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static composable lambdas used by HopCatalogueList.kt.
 */
val lambda_193083779: @Composable (RowScope.() -> Unit) = { Text("☑ Select", fontSize = 14.sp) }
/**
 * The Box adds no size of its own, so the centering only takes effect when the enclosing slot
 * imposes a larger minimum size.
 */
val lambda_2021485360: @Composable (() -> Unit) = { Box(modifier = Modifier, contentAlignment = Alignment.Center) { Text("−", color = Color(0xFF475569), fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
/**
 * Screen readers announce the contentDescription, so it should stay set even though the icon is
 * decorative-looking.
 */
val lambda_712662720: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close", tint = C_FAINT) }
val lambda_1047291300: @Composable (() -> Unit) = { Text("Close", modifier = Modifier.padding(vertical = 14.dp), color = Color(0xFF475569), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
/**
 * Uses the same padding and type as the Close label, so the two labels render at equal height.
 */
val lambda_1040822085: @Composable (() -> Unit) = { Text("✎ Edit item", modifier = Modifier.padding(vertical = 14.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }

// Faint ink of the catalogue list's icons.
private val C_FAINT = Color(0xFF94A3B8)
