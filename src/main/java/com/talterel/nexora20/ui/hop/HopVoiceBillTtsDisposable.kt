package com.talterel.nexora20.ui.hop

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

class HopVoiceBillTtsDisposable(
    private val scope: DisposableEffectScope,
    private val tts: Ref.ObjectRef<TextToSpeech?>,
) : DisposableEffectResult {
    /**
     * stop halts speech before shutdown frees the engine; exceptions are swallowed so disposal
     * never throws.
     */
    override fun dispose() {
        runCatching {
            tts.element?.stop()
            tts.element?.shutdown()
        }
    }
}
