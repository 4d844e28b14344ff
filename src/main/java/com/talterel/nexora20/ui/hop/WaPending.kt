package com.talterel.nexora20.ui.hop

/** Files the user picked, staged for sending, with their chat name and caption. */
data class WaPending(val chat: String, val files: List<java.io.File>, val caption: String)
