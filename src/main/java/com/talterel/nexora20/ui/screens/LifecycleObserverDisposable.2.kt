package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer from its owner when the effect is disposed. */
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without removal, the owner keeps notifying the observer after the effect is disposed.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
