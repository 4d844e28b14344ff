package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Process-wide Compose state, so every reader shares the same values.
 */
object NoteTab {
    val dy = mutableFloatStateOf(0f)
    val slim = mutableStateOf(false)
}
