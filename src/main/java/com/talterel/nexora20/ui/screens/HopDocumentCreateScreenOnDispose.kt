package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.talterel.nexora20.ui.hop.NoteTab

class HopDocumentCreateScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
        // Leaving the screen always turns the slim note tab off.
        NoteTab.slim.value = false
    }

}
