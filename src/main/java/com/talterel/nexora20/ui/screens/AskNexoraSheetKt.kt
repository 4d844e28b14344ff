package com.talterel.nexora20.ui.screens

import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.ui.hop.hopTopQuestions
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme
import com.talterel.nexora20.ui.util.VoiceStopSignal
import com.talterel.nexora20.util.rememberOnline
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AskNexoraSheet(
    turns: List<AskNexoraTurn>,
    isLoading: Boolean,
    error: String?,
    startListening: Boolean = true,
    onAsk: (question: String, viaVoice: Boolean) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val isMono = LocalIsMonochromeTheme.current
    val nexoraBg = Brush.verticalGradient(
        if (isMono) listOf(Color(0xFF141414), Color(0xFF1C1C1C), Color(0xFF0A0A0A))
        else listOf(Color(0xFF0A0D14), Color(0xFF0A0D14), Color(0xFF0A0D14))
    )
    val nexoraCard = Color(if (isMono) 0xFF1E1E1E else 0xFF121722)
    val nexoraOnDark = Color(if (isMono) 0xFFF2F2F2 else 0xFFF1F4FB)
    val nexoraOnDarkMuted = Color(if (isMono) 0xFFAFAFAF else 0xFF9AA6C4)
    val nexoraCyan = Color(if (isMono) 0xFFFFFFFF else 0xFF38BDF8)
    val nexoraPurple = Color(if (isMono) 0xFFD6D6D6 else 0xFF818CF8)
    val nexoraOrange = Color(if (isMono) 0xFFBFBFBF else 0xFFFB923C)
    val nexoraPink = Color(if (isMono) 0xFFA8A8A8 else 0xFFF472B6)
    val nexoraGreen = Color(if (isMono) 0xFF919191 else 0xFF4ADE80)
    val nexoraRed = Color(if (isMono) 0xFF3A3A3A else 0xFFEF4444)

    val context = LocalContext.current

    // Suggested questions, loaded once when the sheet opens.
    val myTopQuestions = remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(Unit) {
        myTopQuestions.value = hopTopQuestions(context)
    }

    val view = LocalView.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val draft = remember { mutableStateOf("") }
    val hideDialogKeyboard = remember { mutableStateOf<Boolean?>(null) }

    // Action cards already confirmed/declined, keyed by the card turn id.
    val decidedActionTurns = remember { mutableStateOf<Set<Long>>(emptySet()) }

    val status = remember { mutableStateOf("Type or tap the mic") }
    val online = rememberOnline()

    val awaitingQuestionAfterWake = remember { mutableStateOf(false) }
    // When startListening is true, the sheet opens with a listen already requested.
    val pendingListen = remember { mutableStateOf(startListening) }
    val listening = remember { mutableStateOf(false) }
    val partialHeard = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Spoken replies: on by default; the toggle mutes. Only replies to voice questions speak.
    val speechOutEnabled = remember { mutableStateOf(true) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val ttsReady = remember { mutableStateOf(false) }
    // The turn id already spoken, so a recomposition doesn't replay the same reply.
    val lastSpokenTurnId = remember { mutableStateOf<Long?>(null) }
    // Conversation mode: after a spoken reply, the mic opens for a follow-up.
    val conversationOn = remember { mutableStateOf(true) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The turn whose spoken reply just finished; arms the follow-up mic.
    val autoListenTurn = remember { mutableStateOf<Long?>(null) }
    // The spoken reply's turn id while it is being held.
    val heldTurn = remember { mutableStateOf<Long?>(null) }
    // Armed phone call, awaiting CALL_PHONE consent.
    val pendingCall = remember { mutableStateOf<Any?>(null) }
    // Outcome note shown on the call card.
    val deviceNote = remember { mutableStateOf<String?>(null) }
    val callPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onCallPermissionResult(pendingCall, context, deviceNote, granted)
    }

    val onHeard: (String) -> Unit = { heard ->
        handleHeard(
            turns, onAsk, conversationOn, awaitingQuestionAfterWake, status, decidedActionTurns, context,
            callPermission, pendingCall, deviceNote, pendingListen, tts, heard
        )
    }
    // The recognizer is bound once per context, so its callbacks read these holders to see the
    // latest lambda and wake flag instead of the values from the first composition.
    val onHeardLatest = rememberUpdatedState(onHeard)
    val awaitingWakeLatest = rememberUpdatedState(awaitingQuestionAfterWake.value)

    // Voice input: one SpeechRecognizer for the sheet's lifetime.
    val speechRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val mic = remember { MicTurn() }
    // Keyed on context. The scope passed in lets the binding register its own cleanup when the
    // sheet leaves or the context changes.
    DisposableEffect(context) {
        bindSpeechRecognizer(
            context, speechRecognizer, awaitingWakeLatest, listening, status, mic, mainHandler, onHeardLatest,
            partialHeard, this
        )
    }

    // A global stop request silences any on-device speech.
    LaunchedEffect(Unit) { VoiceStopSignal.events.collect { tts.value?.stop() } }

    DisposableEffect(context) {
        bindTextToSpeech(context, ttsReady, mainHandler, autoListenTurn, tts, this)
    }

    // Speak each newly-arrived NEXORA reply, but only one that came from voice, and only once.
    // When speaking is muted the follow-up mic is still armed for that reply.
    LaunchedEffect(turns.size, speechOutEnabled.value) {
        val last = turns.lastOrNull()
        // Only the newest turn is considered. Its id is recorded before any audio plays, so a
        // restart of this effect (a new turn or a toggle of speech) never replays the same reply.
        if (last != null && last.role == "nexora" && last.viaVoice && speechOutEnabled.value &&
            last.id != lastSpokenTurnId.value
        ) {
            lastSpokenTurnId.value = last.id
            heldTurn.value = last.id
            val turnId = last.id
            // Launched in this effect's scope, so it is cancelled whenever the effect restarts or
            // leaves composition.
            launch { watchHeldTurn(turnId, heldTurn) }
            val end = NexoraVoiceApi.speakStreaming(context, last.text) {
                // Cleared only while the hold still belongs to this turn, so a later reply's hold
                // is left alone.
                if (heldTurn.value == turnId) heldTurn.value = null
            }
            when (end) {
                NexoraStreamEnd.DONE -> {
                    heldTurn.value = null
                    // The follow-up mic is armed only if no newer reply took over and speech is
                    // still on.
                    if (lastSpokenTurnId.value == turnId && speechOutEnabled.value) autoListenTurn.value = turnId
                    return@LaunchedEffect
                }
                NexoraStreamEnd.STOPPED -> {
                    heldTurn.value = null
                    return@LaunchedEffect
                }
                NexoraStreamEnd.NOTHING_PLAYED -> Unit
            }
            // Streaming played nothing: fetch and play the reply in parts instead.
            if (lastSpokenTurnId.value != turnId || !speechOutEnabled.value) {
                heldTurn.value = null
                return@LaunchedEffect
            }
            val parts = splitForVoice(last.text)
            // Only the second part is prefetched, alongside the first part's playback.
            val rest = parts.getOrNull(1)?.let { second -> async { NexoraVoiceApi.audio(context, second) } }
            val wav0 = NexoraVoiceApi.audio(context, parts.first())
            // Every early exit cancels the prefetch, because an unawaited child would otherwise
            // keep this effect's scope busy until it finished.
            if (wav0 == null || lastSpokenTurnId.value != turnId || !speechOutEnabled.value) {
                heldTurn.value = null
                rest?.cancel()
                return@LaunchedEffect
            }
            val done0 = CompletableDeferred<Unit>()
            val started = NexoraVoicePlayer.play(context, wav0) { done0.complete(Unit) }
            // The hold ends once playback has started or failed to start, not when it finishes.
            heldTurn.value = null
            if (!started) {
                rest?.cancel()
                return@LaunchedEffect
            }
            done0.await()
            // Null when the text split into a single part or the second fetch returned nothing.
            val wav1 = rest?.await()
            if (wav1 != null && lastSpokenTurnId.value == turnId && speechOutEnabled.value) {
                val done1 = CompletableDeferred<Unit>()
                if (NexoraVoicePlayer.play(context, wav1) { done1.complete(Unit) }) done1.await()
            }
            // Armed even when the second part was skipped, so a follow-up is still possible.
            autoListenTurn.value = turnId
            return@LaunchedEffect
        }
        // Muted voice reply: it is marked as spoken and the follow-up mic is armed without any
        // audio.
        if (last != null && last.role == "nexora" && last.viaVoice && !speechOutEnabled.value &&
            last.id != lastSpokenTurnId.value
        ) {
            lastSpokenTurnId.value = last.id
            autoListenTurn.value = last.id
        }
    }

    // Conversation mode: when a spoken reply finishes, open the mic for the follow-up.
    LaunchedEffect(autoListenTurn.value) {
        val id = autoListenTurn.value ?: return@LaunchedEffect
        // The mic reopens only for the latest turn, only when it is not already listening, and
        // never during a phone call.
        if (conversationOn.value && turns.lastOrNull()?.id == id && !listening.value && !inPhoneCall(context)) {
            // If autoListenTurn changes during this pause, the effect restarts and this attempt is
            // dropped.
            delay(350)
            awaitingQuestionAfterWake.value = true
            status.value = "Listening\u2026"
            pendingListen.value = true
        }
    }

    // Runs after every successful composition, so the mic is re-synced each time state changes.
    SideEffect {
        syncMicTurn(mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake)
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onMicPermissionResult(
            mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake, granted
        )
    }

    // Start a requested listen once the recognizer exists.
    LaunchedEffect(pendingListen.value, speechRecognizer.value) {
        if (!pendingListen.value) return@LaunchedEffect
        // Availability is checked before the recognizer, so a phone without speech clears the
        // request instead of leaving it pending forever.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            pendingListen.value = false
            status.value = "No speech on this phone"
            return@LaunchedEffect
        }
        // The request stays pending, and this effect runs again when the recognizer is set.
        if (speechRecognizer.value == null) return@LaunchedEffect
        pendingListen.value = false
        requestListen(
            context, permissionLauncher, tts, listening, mic, mainHandler, partialHeard, speechRecognizer, status,
            awaitingQuestionAfterWake
        )
    }
    // Keep the latest turn in view as the conversation grows.
    LaunchedEffect(turns.size) {
        // Skipped when empty, because lastIndex would be -1.
        if (turns.isNotEmpty()) listState.animateScrollToItem(turns.lastIndex)
    }

    // Closing the sheet also stops the listening mic.
    val dismiss = {
        dismissSheet(onDismiss, mic, mainHandler, listening, partialHeard, speechRecognizer)
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        AskNexoraSheetContent(
            turns, listState, nexoraBg, hideDialogKeyboard, mainHandler, mic, onHeardLatest, onClear, onDismiss,
            nexoraOnDark, online, nexoraOnDarkMuted, status, speechOutEnabled, tts, nexoraCyan, listening,
            partialHeard, speechRecognizer, isLoading, context, permissionLauncher, nexoraCard, nexoraPink,
            callPermission, onAsk, error, cs, nexoraPurple, awaitingQuestionAfterWake, heldTurn,
            decidedActionTurns, pendingCall, deviceNote, myTopQuestions, focusManager, view, keyboard,
            conversationOn, pendingListen, draft, isMono
        )
    }
}
