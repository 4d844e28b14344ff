package com.talterel.nexora20.ui.lock

import androidx.compose.runtime.DisposableEffectResult

class AppLockGateDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep receiving lifecycle events after the gate leaves
        // composition.
        owner.lifecycle.removeObserver(observer)
    }
}
