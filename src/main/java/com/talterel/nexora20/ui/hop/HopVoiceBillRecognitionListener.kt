package com.talterel.nexora20.ui.hop

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Pushes speech recognizer state and results into the voice bill bar. */
internal class HopVoiceBillRecognitionListener(
    private val listeningState: MutableState<Boolean>,
    private val msgState: MutableState<String?>,
    private val partialState: MutableState<String>,
    private val heard: State<(List<String>) -> Unit>,
) : RecognitionListener {
    /**
     * A fresh session clears any earlier message, so a retry starts without a stale hint.
     */
    override fun onReadyForSpeech(params: Bundle?) {
        listeningState.value = true
        msgState.value = null
    }

    override fun onBeginningOfSpeech() {}

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {}

    /**
     * Every error ends listening and drops the partial text; unlisted error codes get the generic
     * hint.
     */
    override fun onError(error: Int) {
        listeningState.value = false
        partialState.value = ""
        msgState.value = when (error) {
            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                "Speech needs internet on this phone — type the bill below"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH ->
                "Didn't catch that — tap 🎤 and speak again"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Allow the microphone to speak a bill"
            else -> "Mic stopped — tap 🎤 again or type"
        }
    }

    override fun onResults(results: Bundle?) {
        listeningState.value = false
        partialState.value = ""
        // Blank alternatives are dropped; a null bundle or list counts as no match.
        val alts = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.filter { it.isNotBlank() }
            .orEmpty()
        // heard is read at call time, so the callback currently held in the State gets the
        // alternatives.
        if (alts.isNotEmpty()) heard.value(alts) else msgState.value = "Didn't catch that — tap 🎤 and speak again"
    }

    /**
     * Only the first alternative is shown; a missing or empty list keeps the previous partial
     * text.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.let { partialState.value = it }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
