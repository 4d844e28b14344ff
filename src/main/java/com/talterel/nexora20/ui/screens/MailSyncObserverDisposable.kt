package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Unregisters the observer when the effect is disposed, so no further events arrive.
 */
private class MailSyncObserverDisposable(
    private val mailSyncLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        mailSyncLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
