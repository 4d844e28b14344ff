package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the observer when the DisposableEffect leaves composition or its keys change.
 */
private class GdriveObserverDisposable(
    private val gdriveLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        gdriveLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
