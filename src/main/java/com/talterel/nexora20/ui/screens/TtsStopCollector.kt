package com.talterel.nexora20.ui.screens

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Stops text-to-speech whenever the collected flow emits. */
internal class TtsStopCollector(
    private val ttsState: MutableState<TextToSpeech?>
) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored; every emission stops current speech.
     */
    override suspend fun emit(value: Unit) {
        stopSpeaking(ttsState)
    }
}
