package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private step model: texts and icon for one step, plus its granted flag.
 */
internal data class ReminderSetupStep(
    val title: String,
    val body: String,
    val button: String,
    val icon: ImageVector,
    val granted: Boolean,
)
