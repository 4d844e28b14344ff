package com.talterel.nexora20.ui.lock

import androidx.compose.runtime.DisposableEffectResult

/** Restores the previous autofill mode when the PIN screen leaves composition. */
class PinUnlockDisposable(
    private val view: android.view.View,
    private val old: Int
) : DisposableEffectResult {
    /**
     * old must hold the view's mode from before the PIN screen changed it.
     */
    override fun dispose() { view.importantForAutofill = old }
}
