package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.DisposableEffectResult

// leaving the screen clears a Show-Me target that points at the app settings page
class AppSettingsDisposable : DisposableEffectResult {
    /**
     * Only targets for this page are cleared, so a target set for another page survives.
     */
    override fun dispose() { if (HopShowMe.target.value?.get("page")?.asString == "app_settings") HopShowMe.target.value = null }
}
