package com.talterel.nexora20.ui.screens

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.talterel.nexora20.data.model.AskNexoraTurn

// Lets the dialog window resize for the keyboard, keeps dark system bars and registers
// how the keyboard is hidden from inside the dialog.
private fun setupDialogWindow(
    dialogView: View,
    dialogFocus: FocusManager,
    dialogKeyboard: SoftwareKeyboardController?,
    hideDialogKeyboard: MutableState<() -> Unit>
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
    status: MutableState<String?>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    nexoraOnDark: Color,
    nexoraCard: Color,
    onDismiss: () -> Unit,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    nexoraPink: Color,
    heldTurn: MutableState<AskNexoraTurn?>,
    decidedActionTurns: MutableState<Set<AskNexoraTurn>>,
    pendingCall: MutableState<String?>,
    deviceNote: MutableState<String?>,
    onAsk: (String, Boolean) -> Unit
) {
    // The empty state is hidden while loading, so the first question shows only the loading row.
    if (turns.isEmpty() && !isLoading) {
        item {
            emptyStateItem(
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
            loadingItem(nexoraOnDarkMuted)
        }
    }
}
