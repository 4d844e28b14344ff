package com.talterel.nexora20.ui.hop

/** Holds a pending UI target that is read once and then cleared. */
object HopFirmSwitchBack {
    /**
     * Volatile makes a write visible to other threads; take() resets it to empty.
     */
    @Volatile var ui: String = ""
    /** Read and clear. */
    fun take(): String = ui.also { ui = "" }
}
