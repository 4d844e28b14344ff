package com.talterel.nexora20.ui.plan

/**
 * Only username is read; it stays null when the JSON omits it.
 */
data class InviteJoined(
    val username: String? = null,
)
