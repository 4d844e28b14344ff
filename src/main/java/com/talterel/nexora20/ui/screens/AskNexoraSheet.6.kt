package com.talterel.nexora20.ui.screens

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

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
internal fun micIcon(isMono: Boolean, turns: List<ConversationTurn>, nexoraCyan: Color, listening: MutableState<Boolean>, draft: MutableState<String>) {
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
    hideDialogKeyboard: MutableState<Boolean>,
    turns: List<ConversationTurn>,
    onAsk: (String) -> Unit,
    conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>,
    decidedActionTurns: MutableState<List<ConversationTurn.ActionCard>>,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<PendingCall?>,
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
            animationSpec = tween(900, easing = LinearEasing),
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
