package com.talterel.nexora20.ui.screens

import android.os.Handler
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.util.rememberKeyboardOpen
import kotlin.random.Random

/**
 * Part of the Ask Nexora sheet: the content of the sheet's root box, with its
 * header, the transcript, the quick-question chips, the input bar and the
 * listening overlay.
 */
@Composable
internal fun askNexoraSheetContent(
    turns: MutableList<MicTurn>,
    listState: LazyListState,
    nexoraBg: Brush,
    hideDialogKeyboard: MutableState<Boolean>,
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
    heldTurn: MutableState<MicTurn?>,
    decidedActionTurns: MutableState<Set<String>>,
    pendingCall: MutableState<MicTurn?>,
    deviceNote: MutableState<String?>,
    myTopQuestions: MutableState<List<String>>,
    focusManager: FocusManager,
    view: android.view.View,
    keyboardController: SoftwareKeyboardController?,
    conversationOn: MutableState<Boolean>,
    pendingListen: MutableState<Boolean>,
    draft: MutableState<String?>,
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
        applyDialogKeyboardMode(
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
                    closeAskSheet(onDismiss, mic, mainHandler, listening, partialHeard, speechRecognizer, tts)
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
                                tts.value?.stop()
                            }
                        },
                    state = listState,
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    transcriptItems(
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
                                askChipQuestion(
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
                                QuickQuestionChipContent(chipIcon, chipLabel, nexoraOnDark)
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
                    AskInputBar(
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
                hint = "Ask your question…", partial = partialHeardValue,
                onStop = { stopListeningAndSend(mainHandler, mic, speechRecognizer, onHeardLatest, listening, partialHeard, status) },
                onCancel = { cancelListening(mic, mainHandler, listening, partialHeard, speechRecognizer, status) }
            )
        }
    }
}
