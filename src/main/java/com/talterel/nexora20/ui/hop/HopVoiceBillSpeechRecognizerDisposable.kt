package com.talterel.nexora20.ui.hop

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class HopVoiceBillSpeechRecognizerDisposable(
    private val scope: DisposableEffectScope,
    private val recognizer: SpeechRecognizer?,
) : DisposableEffectResult {
    /**
     * cancel ends any session before destroy; a null recognizer does nothing and failures are
     * swallowed.
     */
    override fun dispose() {
        runCatching {
            recognizer?.cancel()
            recognizer?.destroy()
        }
    }
}
