package com.talterel.nexora20.ui.screens

import android.os.Handler
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

/** When an utterance finishes, posts its numeric id as the auto-listen turn on the main thread;
    non-numeric ids are ignored. */
internal class TtsProgressListener(
    private val mainHandler: Handler,
    private val autoListenTurnState: MutableState<Long?>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    /**
     * Progress callbacks can arrive off the main thread, so the state write is posted to the main
     * handler. A null id is dropped like a non-numeric one.
     */
    override fun onDone(utteranceId: String?) { val n = utteranceId?.toLongOrNull() ?: return; mainHandler.post { setAutoListenTurn(autoListenTurnState, n) } }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {}
}
