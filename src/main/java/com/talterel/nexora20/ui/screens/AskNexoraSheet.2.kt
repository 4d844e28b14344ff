package com.talterel.nexora20.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.talterel.nexora20.data.model.AskDeviceAction
import com.talterel.nexora20.data.model.AskNexoraTurn

// Tags every delayed mic callback so they can all be removed in one call.
private val MIC_TOKEN = Any()

// Closes every keyboard (focus, IME, dialog keyboard), then sends the query as typed input.
private fun sendQuickQuery(
    focusManager: FocusManager,
    view: View,
    keyboardController: SoftwareKeyboardController?,
    hideDialogKeyboard: MutableState<(() -> Unit)?>,
    turns: List<AskNexoraTurn>,
    onAsk: (String, Boolean) -> Unit,
    conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>,
    decidedActionTurns: MutableState<Set<Long>>,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String>,
    pendingListen: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    query: String,
) {
    focusManager.clearFocus(force = true)
    ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())
    keyboardController?.hide()
    readHideDialogKeyboard(hideDialogKeyboard)?.invoke()
    // false marks this query as typed, not spoken.
    handleHeard(
        turns, onAsk, conversationOn, awaitingQuestionAfterWake,
        status, decidedActionTurns, context, callPermission, pendingCall,
        deviceNote, pendingListen, tts, query, false
    )
}

// Hands a finished mic utterance to handleHeard as spoken input.
private fun onHeardFromMic(
    turns: List<AskNexoraTurn>,
    onAsk: (String, Boolean) -> Unit,
    conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>,
    decidedActionTurns: MutableState<Set<Long>>,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String>,
    pendingListen: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    heard: String,
) {
    // true marks this text as spoken input.
    handleHeard(
        turns, onAsk, conversationOn, awaitingQuestionAfterWake,
        status, decidedActionTurns, context, callPermission, pendingCall,
        deviceNote, pendingListen, tts, heard, true
    )
}

private fun readSpeechRecognizer(speechRecognizer: MutableState<SpeechRecognizer?>): SpeechRecognizer? =
    speechRecognizer.value
 fun setSpeechRecognizer(speechRecognizer: MutableState<SpeechRecognizer?>, recognizer: SpeechRecognizer?) {
    speechRecognizer.value = recognizer
}

/** Re-open the system mic to speak again hands-free after [ms], if the turn is still active. */
fun againIn(mainHandler: Handler, mic: MicTurn, ms: Long) =
    mainHandler.postAtTime({ if (mic.active) mic.resume() }, MIC_TOKEN, SystemClock.uptimeMillis() + ms)

fun finishMic(
    mainHandler: Handler,
    mic: MicTurn,
    onHeardLatest: androidx.compose.runtime.State<(String) -> Unit>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
) {
    // Remove queued finishIn/againIn callbacks first, so none can fire after this turn has ended.
    mainHandler.removeCallbacksAndMessages(MIC_TOKEN)
    // Read the text before the fields below are cleared; afterwards mic.all() would have nothing
    // to return.
    val full = mic.all()
    // With active false, any callback that still runs hits its mic.active guard and does nothing.
    mic.soFar = ""; mic.pending = ""; mic.active = false
    setListening(listening, false); setPartialHeard(partialHeard, "")
    runCatching { readSpeechRecognizer(speechRecognizer)?.cancel() }
    // A blank utterance only updates the status; nothing is sent.
    if (full.isBlank()) setStatus(status, "Didn’t hear you")
    else onHeardLatest.value(full)
}

/** Finish the utterance after [ms] if the turn is still active. */
fun finishIn(
    mainHandler: Handler,
    mic: MicTurn,
    onHeardLatest: androidx.compose.runtime.State<(String) -> Unit>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    ms: Long,
) = mainHandler.postAtTime({
    // The guard turns this into a no-op if the turn was already stopped or finished before the
    // delay ran out.
    if (mic.active) {
        finishMic(mainHandler, mic, onHeardLatest, listening, partialHeard, speechRecognizer, status)
    }
}, MIC_TOKEN, SystemClock.uptimeMillis() + ms)

private fun setupRecognizer(
    context: Context,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    awaitingWakeLatest: androidx.compose.runtime.State<Boolean>,
    listening: MutableState<Boolean>,
    status: MutableState<String>,
    mic: MicTurn,
    mainHandler: Handler,
    onHeardLatest: androidx.compose.runtime.State<(String) -> Unit>,
    partialHeard: MutableState<String>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // With no recognition service the state is set to null, and launchSpeech then shows "No speech
    // on this phone".
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        setSpeechRecognizer(speechRecognizer, null)
        return noRecognizerDisposer()
    }
    val sr = SpeechRecognizer.createSpeechRecognizer(context)
    sr.setRecognitionListener(recognitionListener(awaitingWakeLatest, listening, status, mic, mainHandler, onHeardLatest, partialHeard, speechRecognizer))
    setSpeechRecognizer(speechRecognizer, sr)
    // The returned disposer releases this recognizer when the effect leaves composition.
    return recognizerDisposer(scope, sr, listening, speechRecognizer)
}

private fun stopSpeech(
    mic: MicTurn,
    mainHandler: Handler,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
) {
    // Cancel any pending speech re-open too, so it doesn't pop the mic back up after
    // the user has dismissed/stopped the conversation.
    mic.active = false; mic.soFar = ""; mic.pending = ""
    // Clears both pending re-opens (againIn) and pending finishes (finishIn).
    mainHandler.removeCallbacksAndMessages(MIC_TOKEN)
    setListening(listening, false); setPartialHeard(partialHeard, "")
    runCatching { readSpeechRecognizer(speechRecognizer)?.cancel() }
}

/**
 * Stops both the TextToSpeech engine and NexoraVoicePlayer, so neither keeps playing over the mic.
 */
fun stopSpeaking(tts: MutableState<TextToSpeech?>) {
    runCatching { readTts(tts)?.stop() }
    NexoraVoicePlayer.stop()
}

private fun setupTts(
    context: Context,
    ttsReady: MutableState<Boolean>,
    mainHandler: Handler,
    autoListenTurn: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // ttsReady turns true only on SUCCESS; after a failed init it stays false.
    val engine = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) setTtsReady(ttsReady, true)
    }
    engine.setOnUtteranceProgressListener(utteranceListener(mainHandler, autoListenTurn))
    setTts(tts, engine)
    return ttsDisposer(scope, engine, tts, ttsReady)
}

/**
 * Starts a recognizer session; a null recognizer only sets a status message and returns.
 */
private fun launchSpeech(
    mic: MicTurn,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    context: Context,
    partialHeard: MutableState<String>,
    listening: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    more: Boolean = false,
) {
    val sr = readSpeechRecognizer(speechRecognizer)
    if (sr == null) { setStatus(status, "No speech on this phone"); return }
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Both the language and the language preference are set to en-IN.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN")
        // EXTRA_BIASING_STRINGS is only used on API 33 (Tiramisu) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ASK_VOICE_WORDS)
        }
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Several hypotheses, not just the top one.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // Wait ~2s of quiet before treating "the user stopped talking" as the
        // end of the utterance.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
        // The "possibly complete" silence uses the same 2000 ms, so the recognizer does not cut
        // off sooner.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
    }
    // Drop any in-flight session first.
    runCatching { sr.cancel() }
    try {
        // A fresh turn (more = false) resets the MicTurn and partial text; a resumed one (more =
        // true) keeps what was heard so far.
        if (!more) { mic.begin(); setPartialHeard(partialHeard, "") }
        setListening(listening, true)
        val awaitingWake = isAwaitingQuestionAfterWake(awaitingQuestionAfterWake)
        setStatus(status, when {
            awaitingWake -> "Listening…"
            else -> "Listening…"
        })
        // Any exception from starting is caught below, which clears listening and shows "No speech
        // on this phone".
        sr.startListening(intent)
    } catch (_: Exception) { setListening(listening, false); setStatus(status, "No speech on this phone") }
}

private fun bindResume(
    mic: MicTurn,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    context: Context,
    partialHeard: MutableState<String>,
    listening: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
) { mic.resume = { launchSpeech(mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake, more = true) } }

private fun onMicPermission(
    mic: MicTurn,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    context: Context,
    partialHeard: MutableState<String>,
    listening: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    granted: Boolean,
) {
    // A denied permission only sets a status message; no session starts.
    if (granted) launchSpeech(mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake)
    else setStatus(status, "Allow the mic to talk")
}

private fun requestListen(
    context: Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    tts: MutableState<TextToSpeech?>,
    listening: MutableState<Boolean>,
    mic: MicTurn,
    mainHandler: Handler,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
) {
    stopSpeaking(tts)                               // cut any TTS before listening
    // Tapping while already listening acts as a stop toggle instead of starting a new session.
    if (isListening(listening)) { stopSpeech(mic, mainHandler, listening, partialHeard, speechRecognizer); setStatus(status, "Tap the mic or type"); return }
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // Without RECORD_AUDIO the launcher asks for it, and onMicPermission starts listening once it
    // is granted.
    if (granted) launchSpeech(mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake)
    else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

private fun sendNow(
    mainHandler: Handler,
    mic: MicTurn,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    onHeardLatest: androidx.compose.runtime.State<(String) -> Unit>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    status: MutableState<String>,
) {
    // Ask the recognizer to finalize, then — if it doesn't call back in time — force
    // the send with whatever partial text was captured (mic.all()).
    mainHandler.removeCallbacksAndMessages(MIC_TOKEN)
    // Set before stopListening so any callback the stop triggers already sees the flag.
    mic.sendNow = true
    runCatching { readSpeechRecognizer(speechRecognizer)?.stopListening() }
    // Fallback send after 1200 ms; it runs only if mic.active is still true by then.
    finishIn(mainHandler, mic, onHeardLatest, listening, partialHeard, speechRecognizer, status, ms = 1200L)
}

private fun dismissSheet(
    onDismiss: () -> Unit,
    mic: MicTurn,
    mainHandler: Handler,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
) { stopSpeech(mic, mainHandler, listening, partialHeard, speechRecognizer); onDismiss() }
