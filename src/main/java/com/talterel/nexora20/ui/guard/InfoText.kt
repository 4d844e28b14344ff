package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A padded block of small explanatory text, for use inside a tinted surface. */
@Composable
internal fun InfoText(text: String, color: Color) {
    Text(text, Modifier.padding(10.dp), color = color, style = MaterialTheme.typography.bodySmall)
}
