package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf

/**
 * App-settings section that a tour step wants opened; null when there is
 * no pending jump.
 */
object HopSettingsJump {
    /**
     * Compose state, so composables reading it recompose when a section jump is queued.
     */
    val page = mutableStateOf<String?>(null)
}
