package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** The [DisposableEffectResult] that restores the status-bar appearance. */
class StatusBarAppearanceRestore(
    private val before: Boolean?,
    private val ctl: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    /**
     * A null capture means nothing was recorded, so the current appearance stays unchanged.
     */
    override fun dispose() {
        // Restore the status-bar state captured before it was changed.
        before?.let { ctl.isAppearanceLightStatusBars = it }
    }
}
