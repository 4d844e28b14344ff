package com.talterel.nexora20.ui.screens

import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Speech recognition callbacks for one mic turn of AskNexoraSheet. */
internal class MicRecognitionListener(
    private val awaitingWakeLatest: State<Boolean>,
    private val listeningState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val mic: MicTurn,
    private val mainHandler: Handler,
    private val onHeardLatest: State<(String) -> Unit>,
    private val partialHeardState: MutableState<String>,
    private val speechRecognizerState: MutableState<SpeechRecognizer?>
) : RecognitionListener {
    override fun onReadyForSpeech(p: Bundle?) { setListening(listeningState, value = true); setStatus(statusState, if (awaitingWakeLatest.value) "Listening…" else "Listening…") }
    /**
     * Voice has started, so any pending finish or restart timer is cancelled and cannot cut the
     * speaker off.
     */
    override fun onBeginningOfSpeech() { mic.heardNow(); mainHandler.removeCallbacksAndMessages(MIC_TOKEN) }
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(b: ByteArray?) {}
    override fun onEndOfSpeech() { /* results/partial decides */ }

    override fun onPartialResults(b: Bundle?) {
        val p = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        // Blank partials and partials after the turn has ended are ignored.
        if (p.isBlank() || !mic.active) return
        mainHandler.removeCallbacksAndMessages(MIC_TOKEN)
        mic.heardNow(); mic.pending = p
        setPartialHeard(partialHeardState, mic.all())
        // Each new partial restarts the 1800 ms finish timer, so the turn ends only after a pause.
        finishIn(mainHandler, mic, onHeardLatest, listeningState, partialHeardState, speechRecognizerState, statusState, 1800L)
    }

    override fun onResults(b: Bundle?) {
        if (!mic.active) return
        val r = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        mic.add(r); setPartialHeard(partialHeardState, mic.soFar)
        val since = mic.sinceVoice()
        when {
            // Nothing heard yet, no forced send, and under 8 s since the start, so listening
            // restarts in 150 ms.
            mic.soFar.isBlank() && !mic.sendNow && mic.sinceStart() < 8_000 -> againIn(mainHandler, mic, 150)
            // Voice was heard less than 1600 ms ago, so listening continues and the finish lands
            // about 2000 ms after the voice; for example, since = 500 gives 1500 ms.
            mic.soFar.isNotBlank() && !mic.sendNow && since < 1600 -> { againIn(mainHandler, mic, 120); finishIn(mainHandler, mic, onHeardLatest, listeningState, partialHeardState, speechRecognizerState, statusState, (2000 - since).coerceAtLeast(300)) }
            else -> finishMic(mainHandler, mic, onHeardLatest, listeningState, partialHeardState, speechRecognizerState, statusState)
        }
    }

    override fun onError(error: Int) {
        // A missed match or a speech timeout counts as silence, not failure.
        val quiet = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        when {
            // Text already heard is sent even when the recognizer errors.
            mic.active && mic.all().isNotBlank() -> finishMic(mainHandler, mic, onHeardLatest, listeningState, partialHeardState, speechRecognizerState, statusState)
            mic.active && quiet && !mic.sendNow && mic.sinceStart() < 8_000 -> againIn(mainHandler, mic, 150)
            else -> {
                mic.active = false; setListening(listeningState, value = false); setPartialHeard(partialHeardState, "")
                setStatus(statusState, when (error) { SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Allow the mic to talk"; SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "No internet for voice"; SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Didn’t hear you"; else -> "Tap the mic or type" })
            }
        }
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
