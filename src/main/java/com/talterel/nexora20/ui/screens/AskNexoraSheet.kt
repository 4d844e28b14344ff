package com.talterel.nexora20.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import java.util.Locale
import kotlin.math.abs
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
import androidx.compose.foundation.layout.widthIn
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
import android.view.WindowManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.ui.text.style.TextOverflow
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import java.text.NumberFormat
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.ui.hop.hopTopQuestions
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme
import com.talterel.nexora20.ui.util.VoiceStopSignal
import com.talterel.nexora20.util.rememberOnline
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.util.rememberKeyboardOpen
import kotlin.random.Random
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction

private const val MIC_GAP_AFTER_WORDS_MS = 1800L

private const val MIC_PAUSE_MS = 2000L

private const val MIC_START_MS = 8000L

private val WAKE_PHRASE = Regex(
    "(?i)^\\s*((hey|hi|ok|okay)\\s+nexora|(ask|talk to)\\s+(nexora|jarvis))\\b[,:!.\\s]*"
)

internal val MIC_TOKEN = Any()

/**
 * Returns (wake phrase present, command with a leading wake phrase removed), e.g. "Hey Nexora,
 * show GST" gives (true, "show GST"). Without a wake phrase the command is the trimmed input.
 */
fun parseHeyNexoraUtterance(raw: String): Pair<Boolean, String> {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return false to ""
    val hasWake = WAKE_PHRASE.containsMatchIn(trimmed)
    val command = WAKE_PHRASE.replace(trimmed, "").trim()
    return hasWake to command
}

// Spells out an amount using the Indian grouping (crore, lakh, thousand).
private fun numberToIndianWords(amount: Long): String {
    if (amount == 0L) return "Zero"
    val isNegative = amount < 0
    var n = abs(amount)
    // Example: 12,345,678 splits into 1 crore, 23 lakh, 45 thousand and 678.
    val crore = n / 10_000_000; n %= 10_000_000
    val lakh = n / 100_000; n %= 100_000
    val thousand = n / 1_000; n %= 1_000
    val hundred = n
    val parts = mutableListOf<String>()
    if (crore > 0) parts.add("${numberToIndianWords(crore)} Crore")
    if (lakh > 0) parts.add("${threeDigitWords(lakh.toInt())} Lakh")
    if (thousand > 0) parts.add("${threeDigitWords(thousand.toInt())} Thousand")
    if (hundred > 0) parts.add(threeDigitWords(hundred.toInt()))
    val prefix = if (isNegative) "Minus " else ""
    return prefix + parts.joinToString(" ")
}

private val ONES_WORDS = arrayOf(
    "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
    "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
    "Seventeen", "Eighteen", "Nineteen"
)

private val TENS_WORDS = arrayOf(
    "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
)

private fun twoDigitWords(n: Int): String {
    return when {
        n < 20 -> ONES_WORDS[n]
        else -> "${TENS_WORDS[n / 10]}${if (n % 10 != 0) " ${ONES_WORDS[n % 10]}" else ""}"
    }
}

/**
 * Example: 305 gives "Three Hundred Five". Zero gives an empty string.
 */
private fun threeDigitWords(n: Int): String {
    val h = n / 100
    val rem = n % 100
    val hundredPart = if (h > 0) "${ONES_WORDS[h]} Hundred" else ""
    val remPart = if (rem > 0) {
        if (hundredPart.isNotEmpty()) " ${twoDigitWords(rem)}" else twoDigitWords(rem)
    } else ""
    return "$hundredPart$remPart"
}

private val MARKDOWN_BOLD_RE = Regex("\\*\\*(.+?)\\*\\*")

private val RUPEE_SHORTHAND_RE = Regex("(?:₹|Rs\\.?)\\s*(\\d+(?:\\.\\d+)?)\\s*(Crore|Cr|Lakh|Lac)\\b", RegexOption.IGNORE_CASE)

private val RUPEE_FULL_RE = Regex("(?:₹|Rs\\.?)\\s*([\\d,]+)")

fun parseSimpleMarkdownBold(text: String): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var lastEnd = 0
    // The lazy group pairs each ** with the next one, so "**a** and **b**" gives two bold runs. An
    // unpaired ** stays literal.
    for (match in MARKDOWN_BOLD_RE.findAll(text)) {
        builder.append(text.substring(lastEnd, match.range.first))
        builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(match.groupValues[1])
        }
        // range.last is inclusive, hence the +1.
        lastEnd = match.range.last + 1
    }
    builder.append(text.substring(lastEnd))
    return builder.toAnnotatedString()
}

private fun expandRupeeUnit(unit: String): String {
    // The regex only admits Crore, Cr, Lakh or Lac, so every other unit here is a lakh spelling.
    return when (unit.lowercase(Locale.ROOT)) {
        "cr", "crore" -> "Crore"
        else -> "Lakh"
    }
}

fun rupeeAmountsToIndianWords(text: String): String {
    // Shorthand must run first: its output starts with "Rupees", not ₹ or Rs, so the full-amount
    // pass cannot match it again.
    val withShorthand = RUPEE_SHORTHAND_RE.replace(text) { match ->
        val number = match.groupValues[1]
        val unit = expandRupeeUnit(match.groupValues[2])
        "Rupees $number $unit"
    }
    return RUPEE_FULL_RE.replace(withShorthand) { match ->
        val numStr = match.groupValues[1].replace(",", "")
        val amount = numStr.toLongOrNull()
        // Digit strings too long for a Long parse to null and are left unchanged.
        if (amount != null) "Rupees ${numberToIndianWords(amount)}" else match.value
    }
}

private val ASK_VOICE_WORDS = arrayListOf(
    "GST", "GSTR-1", "GSTR-3B", "GSTR-2B", "CA", "Excel", "PDF", "file", "bill",
    "last bill", "invoice", "month", "last month", "this month", "sale", "purchase",
    "ledger", "outstanding", "stock", "payment", "receipt", "expense", "profit",
    "balance sheet", "day book", "download", "share", "mail", "email",
    "bhej do", "bana do", "dikhao", "kitni", "kitna", "baaki",
    "party", "customer", "supplier", "report", "HSN"
)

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
    deviceNote: MutableState<String?>,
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
    deviceNote: MutableState<String?>,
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
internal fun againIn(mainHandler: Handler, mic: MicTurn, ms: Long) =
    mainHandler.postAtTime({ if (mic.active) mic.resume() }, MIC_TOKEN, SystemClock.uptimeMillis() + ms)

internal fun finishMic(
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
internal fun finishIn(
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
    sr.setRecognitionListener(MicRecognitionListener(awaitingWakeLatest, listening, status, mic, mainHandler, onHeardLatest, partialHeard, speechRecognizer))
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
    autoListenTurn: MutableState<Long?>,
    tts: MutableState<TextToSpeech?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // ttsReady turns true only on SUCCESS; after a failed init it stays false.
    val engine = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) setTtsReady(ttsReady, true)
    }
    engine.setOnUtteranceProgressListener(TtsProgressListener(mainHandler, autoListenTurn))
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
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, MIC_PAUSE_MS)
        // The "possibly complete" silence uses the same 2000 ms, so the recognizer does not cut
        // off sooner.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, MIC_PAUSE_MS)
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

// Lets the dialog window resize for the keyboard, keeps dark system bars and registers
// how the keyboard is hidden from inside the dialog.
private fun setupDialogWindow(
    dialogView: View,
    dialogFocus: FocusManager,
    dialogKeyboard: SoftwareKeyboardController?,
    hideDialogKeyboard: MutableState<(() -> Unit)?>
) {
    // The window is found only when the view's parent is a DialogWindowProvider; otherwise window
    // setup is skipped, but the hide callback below is still registered.
    val window = (dialogView.parent as? DialogWindowProvider)?.window
    if (window != null) {
        // Resize mode shrinks the dialog content above the keyboard instead of letting the
        // keyboard cover it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False gives light system bar icons, which stay readable on the dark sheet.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
    }
    // Stored in state so callers outside the dialog can hide the keyboard through the dialog's own
    // focus manager and view.
    hideDialogKeyboard.value = { hideDialogKeyboardNow(dialogFocus, dialogKeyboard, dialogView) }
}

private fun hideDialogKeyboardNow(
    dialogFocus: FocusManager,
    dialogKeyboard: SoftwareKeyboardController?,
    dialogView: View
) {
    // Focus is cleared first, with force, so a focused field does not keep the keyboard up after
    // it is hidden.
    dialogFocus.clearFocus(true)
    dialogKeyboard?.hide()
    val window = (dialogView.parent as? DialogWindowProvider)?.window
    if (window != null) {
        // Also hides the IME through the window insets, which still runs when dialogKeyboard is
        // null.
        WindowCompat.getInsetsController(window, dialogView).hide(WindowInsetsCompat.Type.ime())
    }
}

// Each star holds its x and y as fractions of the canvas size, and its radius.
private fun DrawScope.drawStars(stars: List<Triple<Float, Float, Float>>) {
    // On an 800x1200 canvas, a star at (0.5, 0.25) is drawn at (400, 300); the radius is used
    // unscaled.
    for ((x, y, radius) in stars) {
        drawCircle(
            color = Color.White.copy(alpha = 0.35f),
            radius = radius,
            center = Offset(size.width * x, size.height * y)
        )
    }
}

@Composable
private fun RowScope.PromptsLabel(nexoraOnDarkMuted: Color) {
    Text("Prompts", color = nexoraOnDarkMuted)
}

private fun toggleSpeechOut(
    speechOutEnabled: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>
) {
    speechOutEnabled.value = !speechOutEnabled.value
    // Muting also stops speech already playing; unmuting starts nothing.
    if (!speechOutEnabled.value) {
        stopSpeaking(tts)
    }
}

@Composable
private fun SpeechOutIcon(
    nexoraCyan: Color,
    nexoraOnDarkMuted: Color,
    speechOutEnabled: MutableState<Boolean>
) {
    Icon(
        imageVector = if (speechOutEnabled.value) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
        contentDescription = if (speechOutEnabled.value) "Mute voice answers" else "Unmute voice answers",
        tint = if (speechOutEnabled.value) nexoraCyan else nexoraOnDarkMuted
    )
}

private fun dismissSheet(
    onDismiss: () -> Unit,
    mic: MicTurn,
    mainHandler: Handler,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    tts: MutableState<TextToSpeech?>
) {
    // Listening and speaking are stopped before onDismiss so neither keeps running once the sheet
    // closes.
    stopSpeech(mic, mainHandler, listening, partialHeard, speechRecognizer)
    stopSpeaking(tts)
    onDismiss()
}

@Composable
private fun CloseIcon(nexoraOnDarkMuted: Color) {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = nexoraOnDarkMuted)
}

// Shows the empty state when nothing was asked yet, then the turns, then a loading row.
private fun LazyListScope.turnListContent(
    turns: List<AskNexoraTurn>,
    isLoading: Boolean,
    nexoraOnDarkMuted: Color,
    mic: MicTurn,
    mainHandler: Handler,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    nexoraCyan: Color,
    tts: MutableState<TextToSpeech?>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    nexoraOnDark: Color,
    nexoraCard: Color,
    onDismiss: () -> Unit,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    nexoraPink: Color,
    heldTurn: MutableState<Long?>,
    decidedActionTurns: MutableState<Set<Long>>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String?>,
    onAsk: (String, Boolean) -> Unit
) {
    // The empty state is hidden while loading, so the first question shows only the loading row.
    if (turns.isEmpty() && !isLoading) {
        item {
            AskNexoraHeader(
                nexoraOnDarkMuted, mic, mainHandler, context, permissionLauncher, nexoraCyan, tts,
                listening, partialHeard, speechRecognizer, status, awaitingQuestionAfterWake
            )
        }
    }
    items(turns, key = { turnKey(it) }) { turn ->
        turnItem(
            turn, nexoraOnDark, nexoraCyan, nexoraCard, turns, onDismiss, nexoraOnDarkMuted, context,
            callPermission, nexoraPink, heldTurn, decidedActionTurns, pendingCall, deviceNote, onAsk, isLoading
        )
    }
    // The loading row comes after the turns, so it sits below the latest one.
    if (isLoading) {
        item {
            thinkingRow(nexoraOnDarkMuted)
        }
    }
}

/** Header item of the sheet's list: title, press-to-talk control and its status label. */
@Composable
private fun LazyItemScope.AskNexoraHeader(
    nexoraOnDarkMuted: Color,
    mic: MicTurn,
    mainHandler: Handler,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    nexoraCyan: Color,
    tts: MutableState<TextToSpeech?>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 36.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "How can I help?",
            color = nexoraOnDarkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(32.dp))
        // The clip comes before clickable so the press ripple is drawn inside the circle rather
        // than the square bounds.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(
                    onClick = remember(mic, mainHandler, context, permissionLauncher) {
                        {
                            // The click lambda is remembered so recomposition does not give
                            // clickable a new one. The MutableState holders are not keys because
                            // the holders themselves are passed, not their values, so a changed
                            // value needs no new lambda.
                            requestListen(
                                context,
                                permissionLauncher,
                                tts,
                                listening,
                                mic,
                                mainHandler,
                                partialHeard,
                                speechRecognizer,
                                status,
                                awaitingQuestionAfterWake,
                            )
                        }
                    },
                ),
        ) {
            // The button only gets the listening flag to draw with; the press is handled by the
            // enclosing Box.
            NexoraPrismTalkButton(listening.value)
        }
        Spacer(Modifier.height(14.dp))
        // The label text and colour both follow listening.value, so they change together with the
        // button above.
        Text(
            if (listening.value) "Listening\u2026" else "Press to talk",
            color = if (listening.value) nexoraCyan else nexoraOnDarkMuted,
            letterSpacing = 0.5.sp,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The turn's id is the key, so two turns sharing an id would give the same key.
 */
private fun turnKey(turn: AskNexoraTurn): Any = turn.id

// Progress row shown in the chat list while an answer is pending.
@Composable
fun LazyItemScope.thinkingRow(nexoraOnDarkMuted: Color) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner is kept small so that, centred vertically, it sits level with the
        // labelMedium text beside it.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Nexora is thinking…",
            color = nexoraOnDarkMuted,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// Click action of a quick-query chip: sends the chip's query.
private fun quickQueryAction(
    query: String, focusManager: FocusManager, view: android.view.View,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    hideDialogKeyboard: MutableState<(() -> Unit)?>, turns: List<AskNexoraTurn>,
    onAsk: (String, Boolean) -> Unit, conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>, decidedActionTurns: MutableState<Set<Long>>,
    context: android.content.Context,
    callPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<AskDeviceAction?>, deviceNote: MutableState<String?>,
    pendingListen: MutableState<Boolean>, tts: MutableState<TextToSpeech?>
) {
    // Every state holder is forwarded unchanged, so a chip tap goes through the same send path as
    // sendQuickQuery; only the query differs per chip.
    sendQuickQuery(
        focusManager = focusManager, view = view,
        keyboardController = keyboardController, hideDialogKeyboard = hideDialogKeyboard,
        turns = turns, onAsk = onAsk, conversationOn = conversationOn,
        awaitingQuestionAfterWake = awaitingQuestionAfterWake, status = status,
        decidedActionTurns = decidedActionTurns, context = context,
        callPermission = callPermission, pendingCall = pendingCall,
        deviceNote = deviceNote, pendingListen = pendingListen,
        tts = tts, query = query
    )
}

/**
 * Chip body: icon, a 5dp gap, then the label, inside 12dp horizontal and 8dp vertical padding.
 */
@Composable
private fun quickActionContent(icon: String, label: String, nexoraOnDark: Color) {
    Row(modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon is a string drawn as text, not an image, and takes no explicit color, unlike
        // the label.
        Text(text = icon, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.width(5.dp))
        // With maxLines = 1 and the default overflow, a long label is clipped instead of wrapping,
        // so a chip keeps a single-line height.
        Text(text = label, color = nexoraOnDark, maxLines = 1,
            style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun inputPlaceholder(
    nexoraOnDarkMuted: Color,
    draft: MutableState<String>,
    inner: @Composable () -> Unit
) {
    // isEmpty, not isBlank, is checked, so a draft of only spaces hides the hint. inner() is drawn
    // after the hint either way, so both share the same slot.
    if (draftText(draft).isEmpty()) {
        Text(
            "Or type your question…",
            style = MaterialTheme.typography.bodyMedium,
            color = nexoraOnDarkMuted
        )
    }
    inner()
}

@Composable
internal fun micIcon(isMono: Boolean, turns: List<AskNexoraTurn>, nexoraCyan: Color, listening: MutableState<Boolean>, draft: MutableState<String>) {
    // The mic glyph swaps to an equaliser while listening, matching the overlay's icon.
    Icon(
        if (isListening(listening)) Icons.Default.GraphicEq else Icons.Default.Mic,
        contentDescription = "Talk to Nexora",
        tint = when {
            // Listening takes precedence over the other cases. Mono mode uses the dark tint
            // instead of white.
            isListening(listening) -> if (isMono) Color(0xFF0B1220) else Color.White
            // With earlier turns and nothing typed, the icon uses the dark tint. Otherwise it
            // falls back to cyan.
            turns.isNotEmpty() && draftText(draft).isBlank() -> Color(0xFF0B1220)
            else -> nexoraCyan
        },
    )
}

internal fun requestListenAction(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    tts: MutableState<TextToSpeech?>,
    listening: MutableState<Boolean>,
    mic: MicTurn,
    mainHandler: Handler,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>,
    awaitingQuestionAfterWake: MutableState<Boolean>
) {
    // This forwards every argument unchanged to requestListen, in the same order.
    requestListen(
        context,
        permissionLauncher,
        tts,
        listening,
        mic,
        mainHandler,
        partialHeard,
        speechRecognizer,
        status,
        awaitingQuestionAfterWake
    )
}

internal fun submitDraftAction(
    focusManager: FocusManager,
    view: View,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<String>,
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
    deviceNote: MutableState<String?>,
    pendingListen: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>
) {
    // This forwards every argument unchanged to submitDraft, in the same order.
    submitDraft(
        focusManager,
        view,
        keyboardController,
        draft,
        hideDialogKeyboard,
        turns,
        onAsk,
        conversationOn,
        awaitingQuestionAfterWake,
        status,
        decidedActionTurns,
        context,
        callPermission,
        pendingCall,
        deviceNote,
        pendingListen,
        tts
    )
}

@Composable
internal fun sendIcon(isLoading: Boolean, nexoraCyan: Color, nexoraOnDarkMuted: Color, draft: MutableState<String>) {
    Icon(
        Icons.Default.Send,
        contentDescription = "Send",
        tint = if (draftText(draft).isNotBlank() && !isLoading) nexoraCyan else nexoraOnDarkMuted
    )
}

internal fun sendNowAction(
    mainHandler: Handler,
    mic: MicTurn,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    onHeardLatest: State<(String) -> Unit>,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    status: MutableState<String>
) {
    // This forwards every argument unchanged to sendNow, in the same order.
    sendNow(
        mainHandler,
        mic,
        speechRecognizer,
        onHeardLatest,
        listening,
        partialHeard,
        status
    )
}

internal fun stopSpeechAction(
    mic: MicTurn,
    mainHandler: Handler,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    status: MutableState<String>
) {
    // status is not passed to stopSpeech, so this wrapper resets it itself once speech has
    // stopped.
    stopSpeech(
        mic,
        mainHandler,
        listening,
        partialHeard,
        speechRecognizer
    )
    // This resets the prompt so the sheet invites a new mic tap or typed question.
    setStatus(status, "Tap the mic or type")
}

@Composable
private fun NexoraListenOverlay(
    prompt: String,
    partial: String,
    onSend: () -> Unit,
    onCancel: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val infinite = rememberInfiniteTransition(label = "nexoraMic")
    // Scale runs 0.92 to 1.08 over 900 ms and back, so one full pulse takes 1.8 s. At its peak the
    // 88 dp circle draws at about 95 dp, inside the 100 dp box. graphicsLayer scaling leaves
    // layout size unchanged, so the text below does not move.
    val pulse by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "micPulse"
    )
    // A tap on the dimmed backdrop calls onCancel, the same as the Cancel text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .padding(28.dp)
                .fillMaxWidth()
                .clickable(enabled = false) { },
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF121722),
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, Color(0xFF38BDF8).copy(alpha = 0.3f))
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .graphicsLayer { scaleX = pulse; scaleY = pulse }
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.GraphicEq,
                            contentDescription = "Listening",
                            tint = Color.White,
                            modifier = Modifier.size(44.dp)
                        )
                    }
                }
                Text(
                    prompt,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 22.dp)
                )
                // A blank partial result shows an ellipsis, so this line is never empty while
                // listening.
                Text(
                    partial.ifBlank { "…" },
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp)
                )
                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Send now and Cancel are kept separate: onSend submits what has been heard so
                    // far, while onCancel is also bound to the backdrop.
                    OutlinedButton(onClick = onSend, shape = RoundedCornerShape(12.dp)) {
                        Text("Send now")
                    }
                }
                Text(
                    "Cancel",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .clickable(onClick = onCancel),
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

// Column content of the listening overlay: a title, a wave animation, the prompt,
// an optional partial transcript, and the cancel and send buttons.
@Composable
private fun NexoraListenOverlay(
    prompt: String,
    partial: String,
    pulseState: State<Float>,
    onCancel: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        Modifier
            .padding(horizontal = 28.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "NEXORA",
            color = Color(0xFF38BDF8),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(18.dp))
        NexoraWaveBars()
        // Reads the pulse state; the value itself is not used.
        pulseState.value
        Spacer(Modifier.height(18.dp))
        Text(
            prompt,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF7DD3FC),
            textAlign = TextAlign.Center,
        )
        // A blank or whitespace-only partial drops both the text and its 8.dp spacer, so the
        // prompt sits 16.dp above the buttons instead of leaving an empty gap.
        if (partial.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                partial,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFE2E8F0),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Top alignment keeps Cancel in place when Send appears or disappears beside it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
            // Send appears only when the transcript has non-whitespace text, so onSend is never
            // offered for an empty or whitespace-only capture. Cancel stays visible in every
            // state.
            if (partial.isNotBlank()) {
                TextButton(onClick = onSend) {
                    Text("Send")
                }
            }
        }
    }
}

/** Downloadable files the agent created in-chat (reports) — inline pdf/xlsx/json buttons. */
@Composable
internal fun AskReportFileButtons(dl: JsonObject, accent: Color, muted: Color) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Download state and result note are kept per entry.
    val busy = remember { mutableStateOf<String?>(null) }
    // The note survives configuration changes, while the busy flag resets to null.
    val note = rememberSaveable { mutableStateOf<String?>(null) }
    val key = reportFileField(dl, "key")
    val title = reportFileField(dl, "title").ifBlank { key }
    val query = reportFileField(dl, "query")
    // A missing "formats" array falls back to pdf and xlsx, non-string entries are dropped, and an
    // empty array shows no buttons.
    val formats = dl.getAsJsonArray("formats")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
        ?: listOf("pdf", "xlsx")
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // Passing "%s" as the format argument leaves a literal %s in the resolved text, so it can be
    // filled in later outside composition.
    val savedWord = stringResource(R.string.ask_file_saved, "%s")
    Column {
        Text(
            "📄 $title",
            style = MaterialTheme.typography.bodyMedium,
            color = accent,
            fontWeight = FontWeight.SemiBold,
        )
        formats.forEach { f ->
            val label = when (f) {
                "pdf" -> stringResource(R.string.ask_file_pdf)
                "json" -> stringResource(R.string.ask_file_json)
                else -> stringResource(R.string.ask_file_xlsx)
            }
            FlowRow(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { ReportFileFormatRow(token, accent, f, note, scope, context, key, title, query, savedWord, busy, label) }
        }
        note.value?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = muted, modifier = Modifier.padding(top = 4.dp)) }
    }
}

/**
 * A missing, JSON null or non-primitive field yields "", so callers never see null.
 */
private fun reportFileField(dl: JsonObject, k: String): String {
    return dl[k]?.let { if (it.isJsonPrimitive) it.asString else null } ?: ""
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.AskReportFileButtons(
    key: String,
    title: String,
    query: String,
    savedWord: String,
    accent: Color,
) {
    val ctx = LocalContext.current
    // Read once on first composition and kept; a token that appears or changes later is not seen
    // here. A null token disables every button below.
    val token = remember { NexoraAppGraph.tokenManager(ctx).peekAccessToken() }
    val scope = rememberCoroutineScope()
    // null = idle; "dXLSX"/"dPDF" = downloading that format; "sXLSX"/"sPDF" = sharing.
    val busy = remember { mutableStateOf<String?>(null) }
    // The note is saveable so it survives configuration changes, while busy is plain remembered
    // state and starts idle again after one.
    val note = rememberSaveable { mutableStateOf<String?>(null) }

    // IOException and a null cause both show the generic failure text; any other error shows its
    // own message when it has one.
    fun fail(e: Throwable?) {
        note.value =
            if (e is IOException) {
                ctx.getString(R.string.ask_file_failed)
            } else {
                (e?.message ?: ctx.getString(R.string.ask_file_failed))
            }
    }

    Column {
        // The first value of each pair goes into the busy key and the request; the second is only
        // the button label.
        listOf("XLSX" to "XLSX", "PDF" to "PDF").forEach { (fmt, label) ->
            // One row per format: download, then share.
            FlowRow {
                OutlinedButton(
                    onClick = {
                        busy.value = "d$fmt"
                        note.value = null
                        scope.launch {
                            try {
                                val client = NexoraAppGraph.okHttpClient()
                                when (val r = downloadReportFile(ctx, client, token, key, title, fmt, query)) {
                                    is ReportFileResult.Saved ->
                                        note.value = String.format(savedWord, r.publicPath)
                                    is ReportFileResult.Failed -> fail(r.cause)
                                }
                            } catch (e: IOException) {
                                fail(e)
                            } finally {
                                // Runs on success, failure and exception alike, so both rows of
                                // buttons become enabled again.
                                busy.value = null
                            }
                        }
                    },
                    enabled = busy.value == null && token != null,
                    border = BorderStroke(1.dp, accent),
                ) {
                    Text(
                        if (busy.value == "d$fmt") "…" else stringResource(R.string.ask_file_download, label),
                        color = accent,
                    )
                }
                OutlinedButton(
                    onClick = {
                        busy.value = "s$fmt"
                        note.value = null
                        scope.launch {
                            try {
                                val client = NexoraAppGraph.okHttpClient()
                                val r = downloadReportFileForShare(ctx, client, token, key, query, fmt)
                                // A null result carries no cause, so the generic failure text is
                                // shown.
                                if (r == null) {
                                    fail(null)
                                } else {
                                    val sent = shareSavedFile(ctx, r.absolutePath, r.mimeType)
                                    // When the share sheet could not be sent, the note tells the
                                    // user where the file was saved instead.
                                    if (!sent) note.value = ctx.getString(R.string.ask_file_saved, r.absolutePath)
                                }
                            } catch (e: IOException) {
                                fail(e)
                            } finally {
                                busy.value = null
                            }
                        }
                    },
                    enabled = busy.value == null && token != null,
                    border = BorderStroke(1.dp, accent),
                ) {
                    Text(
                        if (busy.value == "s$fmt") "…" else stringResource(R.string.ask_file_share, label),
                        color = accent,
                    )
                }
            }
        }
        // One note line serves both format rows and shows the last outcome.
        note.value?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Color.LightGray) }
    }
}

// Card for one transaction found by the assistant: tapping it opens the record, the button saves its PDF.
@Composable
internal fun AskBillCard(
    b: JsonObject,
    accent: Color,
    onDark: Color,
    muted: Color,
    onOpen: (txnId: Long) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<String?>(null) }
    val note = rememberSaveable { mutableStateOf<String?>(null) }

    // Returns "" when the key is absent or holds JSON null, so callers never get null.
    fun s(o: JsonObject, k: String): String = o[k]?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    // Without a primitive id there is nothing to open or download, so the card renders nothing.
    val id = b["id"]?.takeIf { it.isJsonPrimitive }?.asLong ?: return
    val number = s(b, "number")
    // Read on every recomposition; the PDF button does not check it for null.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    // Passed in the argument position that the report buttons fill with their key.
    val relPath = "/api/v1/hop/party-transactions/$id/download.pdf"
    val instructions = stringResource(R.string.ask_file_pdf)
    // Formatting the resource with "%s" leaves a placeholder in the result, filled later with the
    // saved path.
    val savedFmt = stringResource(R.string.ask_file_saved, "%s")
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
    ) {
        // A bill with its lines gets the full bill card; a bare transaction keeps the short one.
        if (b.has("lines") && token != null) {
            AskBillCardContent(number, b, accent, muted, onDark, onOpen, id, token, note, scope, ctx, relPath,
                String.format(savedFmt, "Downloads"), busy, instructions)
        } else
        // The whole card opens the record; the PDF button handles its own taps.
        Column(Modifier.fillMaxWidth().clickable { onOpen(id) }.padding(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Receipt, null, Modifier.size(16.dp), tint = accent)
                Spacer(Modifier.width(5.dp))
                Text(number, style = MaterialTheme.typography.labelSmall, color = onDark,
                    modifier = Modifier.weight(1f))
                Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = muted)
            }
            val narration = s(b, "narration")
            if (narration.isNotEmpty()) {
                Text(narration, style = MaterialTheme.typography.bodySmall, color = muted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // take(10) keeps at most the first 10 characters, so a shorter value passes
                // through unchanged.
                Text(
                    "${s(b, "compound_date").take(10)} · ${s(b, "compound_amount")}",
                    style = MaterialTheme.typography.labelSmall, color = muted,
                )
                Spacer(Modifier.weight(1f))
                val pdfBusy = busy.value == "dPDF"
                // pdfBusy implies busy is non-null, so the button is enabled only when busy is
                // null.
                OutlinedButton(
                    enabled = !pdfBusy && busy.value == null,
                    onClick = {
                        note.value = null
                        busy.value = "dPDF"
                        scope.launch {
                            try {
                                val r = downloadReportFile(
                                    ctx, NexoraAppGraph.okHttpClient(),
                                    token,
                                    relPath, number, "PDF", instructions,
                                )
                                // Any result other than Saved gets the generic text; the cause is
                                // not shown here.
                                if (r is ReportFileResult.Saved) {
                                    note.value = String.format(savedFmt, r.publicPath)
                                } else {
                                    note.value = ctx.getString(R.string.ask_file_failed)
                                }
                            } catch (e: IOException) {
                                note.value = ctx.getString(R.string.ask_file_failed)
                            } finally {
                                busy.value = null
                            }
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("↓ PDF", style = MaterialTheme.typography.labelSmall, color = accent) }
            }
            note.value?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = Color.LightGray)
            }
        }
    }
}

// Reads a primitive field as text; missing or non-primitive fields give "".
private fun jsonString(o: JsonObject, k: String): String =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

// Reads a primitive field as a number; missing or non-primitive fields give 0.0.
private fun jsonDouble(o: JsonObject, k: String): Double =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

// Formats an amount in rupees with Indian digit grouping and at most two decimals.
private fun formatMoney(v: Double): String {
    // Indian grouping with at most two decimals and no forced trailing zeros: 1234567.891 gives
    // "₹12,34,567.89" and 1200.0 gives "₹1,200".
    val format = NumberFormat.getNumberInstance(Locale("en", "IN"))
    format.maximumFractionDigits = 2
    return "₹" + format.format(v)
}

@Composable
private fun AskBillCardContent(
    number: String,
    b: JsonObject,
    accent: Color,
    muted: Color,
    onDark: Color,
    onOpen: (Long) -> Unit,
    id: Long,
    token: String,
    note: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    pdfPath: String,
    savedWord: String,
    busy: MutableState<String?>,
    pdfWord: String,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            "🧾 $number · ${jsonString(b, "party")}",
            color = accent,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Blank fields are dropped so no stray separators appear; kind "Sale", empty date and
        // status "Paid" give "Sale · Paid".
        Text(
            listOf(jsonString(b, "kind"), jsonString(b, "date"), jsonString(b, "status"))
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = muted, style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        // A missing "lines" field shows no rows, and entries that are not objects are skipped.
        b.getAsJsonArray("lines")?.forEach { e ->
            if (e.isJsonObject) {
                val line = e.asJsonObject
                // A missing quantity reads as 0.0 and is shown as "0".
                val qty = jsonDouble(line, "qty")
                // Whole quantities are shown without a decimal part.
                val qtyText = if (qty % 1.0 == 0.0) qty.toLong().toString() else qty.toString()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${jsonString(line, "item")}  $qtyText ${jsonString(line, "unit")} × ${formatMoney(jsonDouble(line, "rate"))}",
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        color = onDark, style = MaterialTheme.typography.bodySmall,
                    )
                    Text(formatMoney(jsonDouble(line, "amount")), color = onDark, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A missing or non-primitive field counts as 0, so the "more" line is hidden.
        val more = b.get("more_lines")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        if (more > 0) Text(stringResource(R.string.ask_bill_more, more), color = muted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Missing totals read as 0.0 and show as "₹0".
        Text(
            stringResource(
                R.string.ask_bill_totals,
                formatMoney(jsonDouble(b, "total")),
                formatMoney(jsonDouble(b, "paid")),
                formatMoney(jsonDouble(b, "due")),
            ),
            color = onDark, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The control gets the same note and busy state this card reads, so its updates show
            // here.
            BillCardActions(
                onOpen = onOpen,
                id = id, accent = accent, token = token, note = note,
                scope = scope, ctx = ctx,
                number = number,
                pdfPath = pdfPath, savedWord = savedWord, busy = busy,
                pdfWord = pdfWord,
            )
        }
        // The note line appears only while the note is non-null.
        note.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = muted, style = MaterialTheme.typography.labelMedium) }
    }
}

// Open, download and share buttons under a bill card. `busy` holds "d" while a download
// runs and "s" while a share runs; both file buttons stay disabled while either is busy.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.BillCardActions(
    onOpen: (Long) -> Unit,
    id: Long,
    accent: Color,
    token: String?,
    note: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    number: String,
    pdfPath: String,
    savedWord: String,
    busy: MutableState<String?>,
    pdfWord: String
) {
    Button(
        onClick = { onOpen(id) },
        colors = ButtonDefaults.buttonColors(containerColor = accent)
    ) {
        Text(stringResource(R.string.ask_bill_open))
    }
    OutlinedButton(
        onClick = {
            busy.value = "d"
            note.value = null
            scope.launch {
                try {
                    // The button is disabled while the token is null, but the captured value is
                    // checked again inside the coroutine.
                    val auth = token ?: return@launch
                    // A fresh document token is minted on every tap; here it is put into the URL,
                    // while sharing passes it separately.
                    val docToken = NexoraRepository().mintBillDocumentToken(auth, number)
                    val url = NexoraApi.downloadUrlWithToken(pdfPath, docToken)
                    val res = downloadToDownloadsFolder(
                        ctx,
                        DownloadRequest(
                            url = url,
                            displayName = "$number.pdf",
                            mimeType = "application/pdf"
                        )
                    )
                    // On success with no message, the note falls back to savedWord; on failure the
                    // note is res.userMessage, which clears it when that is null.
                    note.value = if (res.ok) {
                        res.userMessage ?: savedWord
                    } else {
                        res.userMessage
                    }
                } catch (e: ApiException) {
                    note.value = e.message
                } finally {
                    // Runs even when the coroutine returns early for a missing token, so both
                    // buttons are re-enabled after every tap.
                    busy.value = null
                }
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent)
    ) {
        // Shows the ellipsis only while this button's own action runs.
        Text(
            if (busy.value == "d") "…"
            else stringResource(R.string.ask_file_download, pdfWord),
            color = accent
        )
    }
    OutlinedButton(
        onClick = {
            busy.value = "s"
            note.value = null
            scope.launch {
                try {
                    val auth = token ?: return@launch
                    val docToken = NexoraRepository().mintBillDocumentToken(auth, number)
                    val file = com.talterel.nexora20.data.NexoraDocumentFileDownloader(
                        ctx
                    ).download(
                        url = NexoraApi.downloadUrl(pdfPath),
                        documentToken = docToken,
                        fileName = null
                    )
                    // A null file shows no share sheet and leaves the note empty.
                    if (file != null) {
                        // The context may not be an Activity, and starting an activity from a
                        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                        ctx.startActivity(
                            sharePdfIntent(ctx, file.absolutePath).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
                    }
                } catch (e: Exception) {
                    note.value = e.message
                } finally {
                    busy.value = null
                }
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent)
    ) {
        Text(
            if (busy.value == "s") "…"
            else stringResource(R.string.ask_file_share, pdfWord),
            color = accent
        )
    }
}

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
    val hideDialogKeyboard = remember { mutableStateOf<(() -> Unit)?>(null) }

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
    val pendingCall = remember { mutableStateOf<AskDeviceAction?>(null) }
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
        setupRecognizer(
            context, speechRecognizer, awaitingWakeLatest, listening, status, mic, mainHandler, onHeardLatest,
            partialHeard, this
        )
    }

    // A global stop request silences any on-device speech.
    LaunchedEffect(Unit) { VoiceStopSignal.events.collect { tts.value?.stop() } }

    DisposableEffect(context) {
        setupTts(context, ttsReady, mainHandler, autoListenTurn, tts, this)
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
            launch { clearHeldTurnAfterDelay(turnId, heldTurn) }
            val end = NexoraVoiceApi.speakStreaming(context, rupeeAmountsToIndianWords(last.text)) {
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
            val parts = splitForVoice(rupeeAmountsToIndianWords(last.text))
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
        bindResume(mic, speechRecognizer, status, context, partialHeard, listening, awaitingQuestionAfterWake)
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onMicPermission(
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
        dismissSheet(onDismiss, mic, mainHandler, listening, partialHeard, speechRecognizer, tts)
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        askNexoraSheetContent(
            turns, listState, nexoraBg, hideDialogKeyboard, mainHandler, mic, onHeardLatest, onClear, onDismiss,
            nexoraOnDark, online, nexoraOnDarkMuted, status, speechOutEnabled, tts, nexoraCyan, listening,
            partialHeard, speechRecognizer, isLoading, context, permissionLauncher, nexoraCard, nexoraPink,
            callPermission, onAsk, error, cs, nexoraPurple, awaitingQuestionAfterWake, heldTurn,
            decidedActionTurns, pendingCall, deviceNote, myTopQuestions, focusManager, view, keyboard,
            conversationOn, pendingListen, draft, isMono
        )
    }
}

/**
 * Part of the Ask Nexora sheet: the content of the sheet's root box, with its
 * header, the transcript, the quick-question chips, the input bar and the
 * listening overlay.
 */
@Composable
internal fun askNexoraSheetContent(
    turns: List<AskNexoraTurn>,
    listState: LazyListState,
    nexoraBg: Brush,
    hideDialogKeyboard: MutableState<(() -> Unit)?>,
    mainHandler: Handler,
    mic: MicTurn,
    onHeardLatest: State<(String) -> Unit>,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    nexoraOnDark: Color,
    online: Boolean,
    nexoraOnDarkMuted: Color,
    status: MutableState<String>,
    speechOutEnabled: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    nexoraCyan: Color,
    listening: MutableState<Boolean>,
    partialHeard: MutableState<String>,
    speechRecognizer: MutableState<android.speech.SpeechRecognizer?>,
    isLoading: Boolean,
    context: android.content.Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    nexoraCard: Color,
    nexoraPink: Color,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    onAsk: (String, Boolean) -> Unit,
    error: String?,
    scheme: ColorScheme,
    nexoraPurple: Color,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    heldTurn: MutableState<Long?>,
    decidedActionTurns: MutableState<Set<Long>>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String?>,
    myTopQuestions: MutableState<List<String>>,
    focusManager: FocusManager,
    view: android.view.View,
    keyboardController: SoftwareKeyboardController?,
    conversationOn: MutableState<Boolean>,
    pendingListen: MutableState<Boolean>,
    draft: MutableState<String>,
    isMono: Boolean
) {
    // These three come from composition locals inside the sheet. They are distinct from the
    // `view`, `focusManager` and `keyboardController` parameters, which are passed on to the chips
    // and the input bar.
    val dialogView = androidx.compose.ui.platform.LocalView.current
    val dialogKeyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val dialogFocus = androidx.compose.ui.platform.LocalFocusManager.current
    // Runs after every composition with the dialog window's own view, focus manager and keyboard.
    SideEffect {
        setupDialogWindow(
            dialogView,
            dialogFocus,
            dialogKeyboard,
            hideDialogKeyboard
        )
    }
    // Keyed on keyboardOpen, the effect restarts only when the keyboard opens or closes. Closing
    // it scrolls nothing.
    val keyboardOpen = rememberKeyboardOpen()
    // Keep the latest reply in view when the keyboard opens.
    LaunchedEffect(keyboardOpen) {
        // The isNotEmpty check guards the index. With no turns, turns.size - 1 would be -1.
        if (keyboardOpen && turns.isNotEmpty()) {
            listState.animateScrollToItem(turns.size - 1)
        }
    }
    val dialogModifier = Modifier
        .fillMaxSize()
        .background(nexoraBg)
    Box(
        modifier = dialogModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The fixed seed 7 gives the same 36 triples on every open, and remember keeps them across
        // recompositions. Each third value lies in [0.6, 2.2), from 0.6 plus a fraction up to 1
        // times 1.6.
        val stars = remember {
            val r = Random(7)
            List(36) { Triple(r.nextFloat(), r.nextFloat(), 0.6f + r.nextFloat() * 1.6f) }
        }
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NexoraPrismAvatar(size = 40.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Nexora AI",
                        style = MaterialTheme.typography.titleLarge,
                        color = nexoraOnDark,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The dot is green when online and red when offline.
                        Box(
                            Modifier
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(Color(if (online) 0xFF22C55E else 0xFFEF4444))
                        )
                        Spacer(Modifier.width(5.dp))
                        // The status text shows only while online. Offline, it is replaced by a
                        // fixed message.
                        Text(
                            if (online) status.value else "Offline — no internet",
                            style = MaterialTheme.typography.labelMedium,
                            color = nexoraOnDarkMuted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Clear appears only when there is at least one turn to remove.
                if (turns.isNotEmpty()) {
                    TextButton(onClick = onClear) { Text("Clear", color = nexoraOnDarkMuted) }
                }
                val speakToggle = {
                    // Speaker is an OUTPUT toggle (read replies aloud) — it does not start the mic.
                    toggleSpeechOut(speechOutEnabled, tts)
                }
                IconButton(onClick = speakToggle, modifier = Modifier.size(40.dp)) {
                    Text("Speak", color = if (speechOutEnabled.value) nexoraCyan else nexoraOnDarkMuted)
                }
                val closeSheet = {
                    dismissSheet(onDismiss, mic, mainHandler, listening, partialHeard, speechRecognizer, tts)
                }
                IconButton(onClick = closeSheet, modifier = Modifier.size(40.dp)) { Text("Close", color = nexoraOnDarkMuted) }
            }
            // The union takes the larger inset on each side rather than adding them. With the
            // keyboard up, the bar sits on the keyboard and gets no extra navigation-bar gap below
            // it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxSize()
                    .padding(horizontal = NxSpace.screen)
                    .windowInsetsPadding(
                        WindowInsets.ime.union(WindowInsets.navigationBars)
                    )
                    .padding(bottom = if (keyboardOpen) 10.dp else 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // weight(1f) gives the transcript all height left after the error line, chips and
                // input bar, so those stay pinned at the bottom.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(Unit) {
                            // A touch on the transcript stops a reply being read aloud.
                            awaitEachGesture {
                                // requireUnconsumed = false lets this fire even when a child in
                                // the transcript consumed the down first. awaitFirstDown does not
                                // consume the event itself, so taps and scrolling still reach the
                                // list.
                                awaitFirstDown(requireUnconsumed = false)
                                stopSpeaking(tts)
                            }
                        },
                    state = listState,
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    turnListContent(
                        turns,
                        isLoading,
                        nexoraOnDarkMuted,
                        mic,
                        mainHandler,
                        context,
                        permissionLauncher,
                        nexoraCyan,
                        tts,
                        listening,
                        partialHeard,
                        speechRecognizer,
                        status,
                        awaitingQuestionAfterWake,
                        nexoraOnDark,
                        nexoraCard,
                        onDismiss,
                        callPermission,
                        nexoraPink,
                        heldTurn,
                        decidedActionTurns,
                        pendingCall,
                        deviceNote,
                        onAsk
                    )
                }
                if (error != null) Text(error, color = scheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 6.dp))
                // Chips show once a conversation exists. In business mode they also show on an
                // empty transcript, provided the owner has saved top questions.
                if (turns.isNotEmpty() || (ActiveUi.current == "business" && myTopQuestions.value.isNotEmpty())) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each triple is an icon, a chip label, and the question actually sent.
                        // Distributor and business modes get their own sets, and any other mode
                        // falls back to the last list.
                        val questions: List<Triple<String, String, String>> = if (ActiveUi.current == "distributor") listOf(
                            Triple("📦", "Kya order karu", "company ko kya order karna hai"),
                            Triple("🧾", "SO / CI status", "kaunse order ka SO ya CI nahi aaya"),
                            Triple("🏭", "Company ka hisaab", "company ko kitna dena hai, overdue kitna hai")
                        ) else if (ActiveUi.current == "business") {
                            // Personalised chips: the owner's top asked questions, then smart defaults.
                            val mine = myTopQuestions.value.take(3).map { q ->
                                Triple("⭐", if (q.length > 24) q.take(22) + "…" else q, q)
                            }
                            (mine + listOf(
                                Triple("☀️", "My day", "aaj ka brief — kisse paise pehle lu, kya check karu"),
                                Triple("💰", "Paisa baaki", "kis party ka paisa baaki hai"),
                                Triple("🧾", "Aaj ki sale", "aaj kitni sale hui"),
                                Triple("🔔", "Reminders", "aaj kisko payment reminder bhejna hai"),
                            )).distinctBy { it.third.trim().lowercase() }.take(6)
                        } else listOf(
                            Triple("📍", "Last visit to Northwind", "last visit to Northwind"),
                            Triple("📋", "PJP today", "PJP today"),
                            Triple("💰", "MRP 1000-2000", "1000-2000")
                        )
                        for (q in questions) {
                            // A 999.dp radius exceeds half of any chip's height, so corners clamp
                            // to a full pill.
                            val chipShape = RoundedCornerShape(999.dp)
                            val chipIcon = q.first
                            val chipLabel = q.second
                            val chipQuestion = q.third
                            // Each chip builds its own click lambda capturing its question, so
                            // each chip sends the question it was built with.
                            val chipClick = {
                                quickQueryAction(
                                    chipQuestion,
                                    focusManager,
                                    view,
                                    keyboardController,
                                    hideDialogKeyboard,
                                    turns,
                                    onAsk,
                                    conversationOn,
                                    awaitingQuestionAfterWake,
                                    status,
                                    decidedActionTurns,
                                    context,
                                    callPermission,
                                    pendingCall,
                                    deviceNote,
                                    pendingListen,
                                    tts
                                )
                            }
                            Surface(onClick = chipClick, shape = chipShape, color = nexoraCard, border = BorderStroke(1.dp, nexoraPurple.copy(0.25f))) {
                                quickActionContent(chipIcon, chipLabel, nexoraOnDark)
                            }
                        }
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(999.dp),
                    color = nexoraCard,
                    border = BorderStroke(1.dp, nexoraPurple.copy(0.25f))
                ) {
                    AskNexoraInputRow(
                        nexoraOnDark,
                        nexoraCyan,
                        focusManager,
                        view,
                        keyboardController,
                        turns,
                        context,
                        callPermission,
                        onAsk,
                        mic,
                        mainHandler,
                        permissionLauncher,
                        nexoraPurple,
                        isLoading,
                        draft,
                        hideDialogKeyboard,
                        conversationOn,
                        awaitingQuestionAfterWake,
                        status,
                        decidedActionTurns,
                        pendingCall,
                        deviceNote,
                        pendingListen,
                        tts,
                        nexoraOnDarkMuted,
                        listening,
                        partialHeard,
                        speechRecognizer,
                        isMono
                    )
                }
            }
        }
        // The overlay is drawn after the Column inside the same Box, so it sits on top of the
        // whole sheet while listening.
        if (listening.value) {
            // Reading partialHeard here subscribes this scope, so the overlay recomposes as each
            // partial result arrives.
            val partialHeardValue = partialHeard.value
            // Stop hands the heard text on through onHeardLatest, which is passed as a State so
            // the callback current at stop time is used. Cancel takes no callback, so nothing
            // heard is sent.
            NexoraListenOverlay(
                prompt = "Ask your question…", partial = partialHeardValue,
                onSend = { sendNowAction(mainHandler, mic, speechRecognizer, onHeardLatest, listening, partialHeard, status) },
                onCancel = { stopSpeechAction(mic, mainHandler, listening, partialHeard, speechRecognizer, status) }
            )
        }
    }
}

// Input row of the Ask Nexora sheet: text field, microphone button and send button.
@Composable
private fun AskNexoraInputRow(
  nexoraOnDark: Color,
  nexoraCyan: Color,
  focusManager: FocusManager,
  view: View,
  keyboardController: SoftwareKeyboardController?,
  turns: List<AskNexoraTurn>,
  context: Context,
  callPermission: ManagedActivityResultLauncher<String, Boolean>,
  onAsk: (String, Boolean) -> Unit,
  mic: MicTurn,
  mainHandler: Handler,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  nexoraPurple: Color,
  isLoading: Boolean,
  draft: MutableState<String>,
  hideDialogKeyboard: MutableState<(() -> Unit)?>,
  conversationOn: MutableState<Boolean>,
  awaitingQuestionAfterWake: MutableState<Boolean>,
  status: MutableState<String>,
  decidedActionTurns: MutableState<Set<Long>>,
  pendingCall: MutableState<AskDeviceAction?>,
  deviceNote: MutableState<String?>,
  pendingListen: MutableState<Boolean>,
  tts: MutableState<TextToSpeech?>,
  nexoraOnDarkMuted: Color,
  listening: MutableState<Boolean>,
  partialHeard: MutableState<String>,
  speechRecognizer: MutableState<SpeechRecognizer?>,
  isMono: Boolean
) {
  Row(
    modifier = Modifier.padding(start = 18.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // The remember keys leave out draft and the other MutableState arguments because the holders
    // themselves are passed, not their values. The cached lambda therefore hands submitDraft the
    // current holders without being rebuilt on every keystroke.
    val onKeyboardSend: KeyboardActionScope.() -> Unit =
      remember(focusManager, view, keyboardController, turns, context, callPermission, onAsk) {
        {
          submitDraft(
            focusManager, view, keyboardController, draft, hideDialogKeyboard, turns, onAsk,
            conversationOn, awaitingQuestionAfterWake, status, decidedActionTurns, context,
            callPermission, pendingCall, deviceNote, pendingListen, tts
          )
        }
      }
    // With no keys, this lambda is created once and always writes to the draft holder seen on
    // first composition.
    val onDraftChange: (String) -> Unit = remember { { draft.value = it } }

    BasicTextField(
      value = draft.value,
      onValueChange = onDraftChange,
      modifier = Modifier
        .weight(1f)
        .padding(vertical = 10.dp),
      enabled = true,
      readOnly = false,
      textStyle = LocalTextStyle.current.copy(
        color = nexoraOnDark,
        fontSize = 15.sp
      ),
      keyboardOptions = KeyboardOptions(
        imeAction = ImeAction.Send
      ),
      keyboardActions = KeyboardActions(
        onSend = onKeyboardSend
      ),
      singleLine = true,
      cursorBrush = SolidColor(nexoraCyan),
      decorationBox = { inner ->
        Box(
          modifier = Modifier.fillMaxWidth()
        ) {
          // The headline shows only for an empty draft, so whitespace-only input hides it. inner()
          // is drawn after it, keeping the field and cursor on top.
          if (draft.value.isEmpty()) {
            Text(
              text = AskNexoraWelcomeHeadline,
              style = MaterialTheme.typography.bodyLarge,
              color = nexoraOnDarkMuted,
              fontSize = 15.sp
            )
          }
          inner()
        }
      }
    )

    // The mic button goes through the sheet's own listen request, like the header's talk button.
    val micAction: () -> Unit = remember(mic, mainHandler, context, permissionLauncher) {
      {
        requestListen(
          context, permissionLauncher, tts, listening, mic, mainHandler, partialHeard, speechRecognizer, status,
          awaitingQuestionAfterWake
        )
      }
    }
    IconButton(
      onClick = micAction,
      modifier = Modifier
        .size(42.dp)
        .background(
          brush = when {
            // The branches are checked in order: listening gives a cyan-to-purple fill, an idle
            // button after earlier turns gives solid cyan, and anything else stays transparent.
            listening.value -> Brush.linearGradient(
              listOf(
                nexoraCyan,
                nexoraPurple
              )
            )
            turns.isNotEmpty() && draft.value.isBlank() -> Brush.linearGradient(
              listOf(
                nexoraCyan,
                nexoraCyan
              )
            )
            else -> Brush.linearGradient(
              listOf(
                Color.Transparent,
                Color.Transparent
              )
            )
          },
          shape = CircleShape
        )
    ) {
      Icon(
        imageVector = Icons.Default.Mic,
        contentDescription = if (turns.isEmpty()) "Start with voice" else "Voice for next or follow-up",
        tint = when {
          listening.value -> Color.White
          // This tint mirrors the background branches above. Black is used in mono mode so the
          // icon stays visible on the solid cyan fill.
          turns.isNotEmpty() && draft.value.isBlank() -> if (isMono) Color.Black else Color.White
          else -> nexoraCyan
        }
      )
    }

    // This flag only gates the Send button. The IME Send action in onKeyboardSend calls
    // submitDraft without checking it, so it fires even while loading or with a blank draft.
    val canSend = !draft.value.isBlank() && !isLoading
    val onSendClick: () -> Unit =
      remember(focusManager, view, keyboardController, turns, context, callPermission, onAsk) {
        {
          submitDraft(
            focusManager, view, keyboardController, draft, hideDialogKeyboard, turns, onAsk,
            conversationOn, awaitingQuestionAfterWake, status, decidedActionTurns, context,
            callPermission, pendingCall, deviceNote, pendingListen, tts
          )
        }
      }
    IconButton(
      onClick = onSendClick,
      enabled = canSend,
      modifier = Modifier.size(42.dp)
    ) {
      // While loading, a spinner replaces the send icon and canSend keeps the button disabled.
      if (isLoading) {
        CircularProgressIndicator(
          color = nexoraCyan,
          strokeWidth = 2.dp,
          modifier = Modifier.size(20.dp)
        )
      } else {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.Send,
          contentDescription = "Send",
          tint = if (draft.value.isBlank()) {
            // A blank draft, including whitespace only, dims the icon to 40% alpha to match the
            // disabled state.
            nexoraOnDarkMuted.copy(alpha = 0.4f)
          } else {
            nexoraCyan
          }
        )
      }
    }
  }
}

// ── Heard text, device actions, and the sheet's engines ──────────────────────

private const val AskNexoraWelcomeHeadline = "Ask Nexora anything…"

/**
 * One finished question, spoken or typed. A bare "Hey Nexora" opens the mic for the question; a
 * spoken goodbye ends the conversation; a yes or no answers the call/SMS/WhatsApp card on the
 * latest reply; anything else is asked.
 */
private fun handleHeard(
    turns: List<AskNexoraTurn>,
    onAsk: (String, Boolean) -> Unit,
    conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>,
    decidedActionTurns: MutableState<Set<Long>>,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String?>,
    pendingListen: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    heard: String,
    viaVoice: Boolean = true,
) {
    val (woke, command) = parseHeyNexoraUtterance(heard)
    if (command.isBlank()) {
        if (woke) {
            awaitingQuestionAfterWake.value = true
            setStatus(status, "Listening…")
            pendingListen.value = true
        } else {
            setStatus(status, "Didn’t hear you")
        }
        return
    }
    awaitingQuestionAfterWake.value = false
    if (viaVoice && isGoodbye(command)) {
        conversationOn.value = false
        stopSpeaking(tts)
        setStatus(status, "Tap the mic or type")
        return
    }
    val last = turns.lastOrNull()
    val device = last?.deviceAction
    if (last != null && device != null && last.id !in decidedActionTurns.value) {
        if (isConfirmWord(command)) {
            decidedActionTurns.value = decidedActionTurns.value + last.id
            val kind = device.kind?.takeIf { it != "show" } ?: "call"
            val canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
            // A call waits for the CALL_PHONE answer; SMS and WhatsApp open at once.
            if (kind == "call" && !canCall) {
                pendingCall.value = device
                callPermission.launch(Manifest.permission.CALL_PHONE)
            } else {
                deviceNote.value = runDeviceAction(context, device, kind, canCall)
            }
            return
        }
        if (isCancelWord(command)) {
            decidedActionTurns.value = decidedActionTurns.value + last.id
            deviceNote.value = "Cancelled."
            return
        }
    }
    onAsk(command, viaVoice)
}

/** The CALL_PHONE answer: the armed call is placed, or the dialer opens when it was refused. */
private fun onCallPermissionResult(
    pendingCall: MutableState<AskDeviceAction?>,
    context: Context,
    deviceNote: MutableState<String?>,
    granted: Boolean,
) {
    val action = pendingCall.value ?: return
    pendingCall.value = null
    deviceNote.value = runDeviceAction(context, action, "call", granted)
}

/** True while the phone is in a call, when the mic must not reopen by itself. */
private fun inPhoneCall(context: Context): Boolean {
    val mode = (context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager)?.mode
    return mode == android.media.AudioManager.MODE_IN_CALL || mode == android.media.AudioManager.MODE_IN_COMMUNICATION
}

private fun noRecognizerDisposer(): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {}
}

private fun recognizerDisposer(
    scope: DisposableEffectScope,
    sr: SpeechRecognizer,
    listening: MutableState<Boolean>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
): DisposableEffectResult = scope.onDispose {
    runCatching { sr.destroy() }
    setListening(listening, false)
    setSpeechRecognizer(speechRecognizer, null)
}

private fun ttsDisposer(
    scope: DisposableEffectScope,
    engine: TextToSpeech,
    tts: MutableState<TextToSpeech?>,
    ttsReady: MutableState<Boolean>,
): DisposableEffectResult = scope.onDispose {
    runCatching { engine.stop(); engine.shutdown() }
    setTts(tts, null)
    setTtsReady(ttsReady, false)
}

/** Sends the typed draft as a question and empties the field; a blank draft sends nothing. */
private fun submitDraft(
    focusManager: FocusManager,
    view: View,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<String>,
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
    deviceNote: MutableState<String?>,
    pendingListen: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
) {
    val q = draft.value.trim()
    if (q.isEmpty()) return
    draft.value = ""
    sendQuickQuery(
        focusManager, view, keyboardController, hideDialogKeyboard, turns, onAsk, conversationOn,
        awaitingQuestionAfterWake, status, decidedActionTurns, context, callPermission, pendingCall,
        deviceNote, pendingListen, tts, q,
    )
}

/** One turn of the transcript: the user's on the right, Nexora's on the left. */
@Composable
private fun LazyItemScope.turnItem(
    turn: AskNexoraTurn,
    nexoraOnDark: Color,
    nexoraCyan: Color,
    nexoraCard: Color,
    turns: List<AskNexoraTurn>,
    onDismiss: () -> Unit,
    nexoraOnDarkMuted: Color,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    nexoraPink: Color,
    heldTurn: MutableState<Long?>,
    decidedActionTurns: MutableState<Set<Long>>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String?>,
    onAsk: (String, Boolean) -> Unit,
    isLoading: Boolean,
) {
    val fromUser = turn.role != "nexora"
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
    ) {
        Box(Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(16.dp))) {
            TurnBubbleContent(
                fromUser, nexoraCyan, nexoraCard, turn,
                if (fromUser) Color(0xFF0B1220) else nexoraOnDark,
                turns, onDismiss, nexoraOnDarkMuted, nexoraOnDark, context, callPermission, nexoraPink,
                heldTurn, decidedActionTurns, pendingCall, deviceNote, onAsk, isLoading,
            )
        }
    }
}
