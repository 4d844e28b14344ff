package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

// One signup category option.
private data class SignUpCategory(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
