package com.talterel.nexora20.ui.hop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** On-screen description / icon / colour for one entry. */
private data class RepMeta(val desc: String, val icon: ImageVector, val tint: Color)
