package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
    hideDialogKeyboard: MutableState<Boolean>, turns: List<ChatTurn>,
    onAsk: (String, Boolean) -> Unit, conversationOn: MutableState<Boolean>,
    awaitingQuestionAfterWake: MutableState<Boolean>,
    status: MutableState<String>, decidedActionTurns: MutableState<Int>,
    context: android.content.Context,
    callPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    pendingCall: MutableState<String?>, deviceNote: MutableState<String?>,
    pendingListen: MutableState<Boolean>, tts: MutableState<Boolean>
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
