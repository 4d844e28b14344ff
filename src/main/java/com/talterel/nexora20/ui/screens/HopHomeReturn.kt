package com.talterel.nexora20.ui.screens

/** Home's window and financial-year start, kept for returning from a drill. */
internal object HopHomeReturn {
    var window: String? = null
    var fyStart: Int? = null
    /**
     * Resets both together, so neither value survives without the other.
     */
    fun clear() { window = null; fyStart = null }
}
