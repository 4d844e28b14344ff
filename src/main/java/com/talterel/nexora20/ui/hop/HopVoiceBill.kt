package com.talterel.nexora20.ui.hop

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.util.Locale
import kotlinx.coroutines.launch

private val VoiceAmber = Color(0xFFB45309)

/**
 * The shared "speak the bill" bar. What was said is turned into a structured
 * draft by the backend and handed to [onDraft]. Only choices that need a tap are
 * left as chips. Nothing is saved here.
 */
@Composable
fun HopVoiceBillBar(
    kind: String,
    compact: Boolean = false,            // run as a popup instead of inline
    trigger: Int = 0,                    // bump from outside to open + listen
    onDraft: (JsonObject) -> Unit,       // receives the draft
    onPickItem: (String, JsonObject) -> Unit, // current item name of an open line + the picked option
    onPickParty: (Long) -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val handledTrigger = remember { mutableStateOf(0) }
    val listening = remember { mutableStateOf(false) }
    val heard = remember { mutableStateOf("") }
    val partial = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf<JsonObject?>(null) }
    val openLines = remember { mutableStateOf<List<Triple<String, String, List<JsonObject>>>>(emptyList()) }
    val alternatives = remember { mutableStateOf<List<String>>(emptyList()) }
    val partyOpts = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }

    // Text-to-speech for reading the draft back.
    DisposableEffect(Unit) {
        // Declared before construction so the init callback can reach the engine. tts stays null
        // until init succeeds, so every speak or stop before then is a no-op.
        var t: TextToSpeech? = null
        t = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The language can only be set once init has reported SUCCESS.
                t?.language = Locale("en", "IN")
                tts.value = t
            }
        }
        onDispose { t?.shutdown() }
    }

    // Append the best guess to the text; keep the runners-up (with the same
    // prefix) as alternatives for the backend.
    val onAll: (List<String>) -> Unit = remember {
        { all ->
            val prefix = if (heard.value.isBlank()) "" else heard.value + ", "
            // Example: heard "Sharma Traders", results ["10 aster", "ten aster"] gives heard
            // "Sharma Traders, 10 aster" and alternatives ["Sharma Traders, ten aster"].
            heard.value = prefix + all.first()
            // There are at most 4 runners-up, because EXTRA_MAX_RESULTS asks for 5.
            alternatives.value = all.drop(1).take(4).map { prefix + it }
        }
    }
    val onHeardState = rememberUpdatedState(onAll)
    val recognizer = remember {
        mutableStateOf<SpeechRecognizer?>(null)
    }
    // The recognizer and its listener are built once for the life of the bar. Results reach onAll
    // through onHeardState rather than a captured lambda.
    DisposableEffect(Unit) {
        val sr = if (SpeechRecognizer.isRecognitionAvailable(ctx)) SpeechRecognizer.createSpeechRecognizer(ctx) else null
        sr?.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                listening.value = false
                val r = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // first() in onAll throws on an empty list, so empty results are dropped here.
                if (r != null && r.isNotEmpty()) onHeardState.value(r)
            }
            override fun onPartialResults(p: Bundle?) {
                partial.value = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            }
            // Every error code ends listening and shows the same message.
            override fun onError(e: Int) { listening.value = false; err.value = "Didn't catch that — tap the mic and try again (or type)" }
            // A new session clears the last error and the stale partial text.
            override fun onReadyForSpeech(p: Bundle?) { listening.value = true; err.value = null; partial.value = "" }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, p: Bundle?) {}
        })
        recognizer.value = sr
        onDispose { sr?.destroy() }
    }

    fun listen() {
        val sr = recognizer.value
        // recognizer is null when the device has no recognition service.
        if (sr == null) { err.value = "Speech is not available on this phone — type the bill below"; return }
        // The read-back is stopped before the mic opens, so the two don't run together.
        runCatching { tts.value?.stop() }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            // Don't cut off a multi-line bill after a pause — listen longer.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
        }
        sr.startListening(intent)
    }

    // This sits above the early return, so the launcher is registered even while the bar is
    // closed. The trigger path opens the bar and may request the permission in the same step.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listen() else err.value = "Allow the microphone to speak a bill (Settings → Apps → NEXORA → Permissions)"
    }
    fun onMic() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) listen()
        else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    // busy is cleared after both success and failure. A missing token shows "Log in again" through
    // onFailure.
    fun make() {
        busy.value = true; err.value = null
        scope.launch {
            val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
            runCatching {
                if (token == null) throw Exception("Log in again")
                HopJsonApi.post(token, "/api/v1/hop/party-transactions/voice-draft", mapOf(
                    "text" to heard.value.trim(), "kind" to kind, "alternatives" to alternatives.value
                )).asJsonObject
            }.onSuccess { d ->
                draft.value = d
                // The draft is handed over before the unsure lines are parsed, so the caller gets
                // it even when picks are still open.
                onDraft(d)
                // Only lines marked unsure that have at least one option become chips. Each triple
                // is (current item_name, what was said, options).
                openLines.value = d.getAsJsonArray("lines")?.mapNotNull { el ->
                    val line = el.asJsonObject
                    val opts = line.getAsJsonArray("options")?.map { o -> o.asJsonObject } ?: emptyList()
                    if (line.get("unsure")?.asBoolean == true && opts.isNotEmpty()) {
                        Triple(line.get("item_name").asString, line.get("said")?.takeIf { it !is JsonNull }?.asString.orEmpty(), opts)
                    } else null
                } ?: emptyList()
                partyOpts.value = d.getAsJsonArray("party_options")?.map { o -> o.asJsonObject } ?: emptyList()
                // "₹" is spoken as "rupees". QUEUE_FLUSH replaces any earlier read-back.
                d.get("say")?.takeIf { it !is JsonNull }?.asString?.let { say ->
                    runCatching { tts.value?.speak(say.replace("₹", "rupees "), TextToSpeech.QUEUE_FLUSH, null, "voice-bill") }
                }
            }.onFailure { err.value = it.message }
            busy.value = false
        }
    }

    // Fire-and-forget. A blank phrase or missing token sends nothing, and failures are ignored.
    fun learn(kind: String, said: String, id: Long) {
        if (said.isBlank()) return
        scope.launch {
            val t = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
            runCatching { HopJsonApi.post(t, "/api/v1/hop/party-transactions/voice-learn", mapOf("kind" to kind, "said" to said, "id" to id)) }
        }
    }

    // ── The entry points: trigger-only, or the card itself ──
    if (!open.value) {
        // In compact mode nothing is drawn while closed. A trigger of 0 never opens it.
        if (compact) {
            // Open straight into listening when the trigger is bumped.
            LaunchedEffect(trigger) { if (trigger > 0 && trigger != handledTrigger.value) { handledTrigger.value = trigger; open.value = true; onMic() } }
        } else {
            OutlinedButton(onClick = { open.value = true; onMic() }, modifier = Modifier.fillMaxWidth()) {
                Text("🎤 Speak the bill — Hindi, English or Hinglish")
            }
        }
        return
    }

    val panel: @Composable () -> Unit = {
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    Text("🎤 Speak the bill", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Close resets the draft and pending picks and cancels listening, but keeps
                    // the typed text in heard.
                    TextButton(onClick = { open.value = false; draft.value = null; openLines.value = emptyList(); partyOpts.value = emptyList(); runCatching { recognizer.value?.cancel() } }) { Text("Close") }
                }
                Text(
                    "Say the party, then each item with qty (and rate if you want): \"Sharma Traders, 10 Aster double 719 ke rate se, 5 Flora towel\"",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
                )
                if (listening.value) Text("Listening… ${partial.value}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                OutlinedTextField(value = heard.value, onValueChange = { heard.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("What you said") }, minLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onMic() }, modifier = Modifier.weight(1f), enabled = !listening.value && !busy.value) {
                        Text(if (heard.value.isBlank()) "🎤 Speak" else "🎤 Add more")
                    }
                    // This stays disabled while listening so the text is not sent before the final
                    // result is appended.
                    Button(onClick = { make() }, modifier = Modifier.weight(1f), enabled = heard.value.isNotBlank() && !busy.value && !listening.value) {
                        Text(if (busy.value) "Making…" else "✨ Make bill")
                    }
                }
                err.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }

                draft.value?.let { d ->
                    d.get("say")?.takeIf { it !is JsonNull }?.asString?.let {
                        Text(it, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    }
                    // Tap the right party if it wasn't exact.
                    if (partyOpts.value.isNotEmpty()) {
                        Text("Which party?", fontWeight = FontWeight.SemiBold, color = VoiceAmber)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            partyOpts.value.forEach { p ->
                                FilterChip(selected = false, onClick = {
                                    onPickParty(p.get("id").asLong); partyOpts.value = emptyList()
                                    // Learn "<said>" → this party.
                                    val k = d.get("party_kind")?.asString ?: "customer"
                                    val said = d.get("party_said")?.asString ?: ""
                                    learn(k, said, p.get("id").asLong)
                                }, label = { Text(p.get("name").asString) })
                            }
                        }
                    }
                    // said is the line's current item name and key is the spoken phrase. A pick
                    // removes every open line with that item name.
                    openLines.value.forEach { (said, key, opts) ->
                        Text("Which item? (now: $said)", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = VoiceAmber)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            opts.forEach { o ->
                                FilterChip(selected = o.get("item_name").asString == said, onClick = {
                                    onPickItem(said, o); openLines.value = openLines.value.filter { it.first != said }
                                    // Teach: "<what they said>" → this exact product, so it's confident next time.
                                    o.get("product_id")?.takeIf { it !is JsonNull }?.let { learn("item", key, it.asLong) }
                                }, label = { Text(o.get("item_name").asString) })
                            }
                        }
                    }
                    // Checks containing "which one?" are left out, since the chips above carry
                    // those choices.
                    d.getAsJsonArray("checks")?.map { it.asString }
                        ?.filter { it.contains("which one?").not() }
                        ?.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                    Text("Check the bill below, then tap Save. Nothing is saved by itself. A pick above is remembered for next time.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
            }
        }
    }
    if (compact) {
        // Dismissing only hides the dialog. Unlike Close, the draft and pending picks are left in
        // place.
        Dialog(onDismissRequest = { open.value = false }) { panel() }
    } else panel()
}
