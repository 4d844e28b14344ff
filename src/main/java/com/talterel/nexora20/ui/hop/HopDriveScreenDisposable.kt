package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** `HopDriveScreen`'s DisposableEffect cleanup: removes the lifecycle observer. */
class HopDriveScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the observer stays registered on the owner's lifecycle after the
        // effect leaves composition.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}
