package com.talterel.nexora20.ui.screens

import android.Manifest
import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Input row of the Ask Nexora sheet: text field, microphone button and send button.
@Composable
private fun AskNexoraInputRow(
  nexoraOnDark: Color,
  nexoraCyan: Color,
  focusManager: FocusManager,
  view: View,
  keyboardController: SoftwareKeyboardController?,
  turns: List<ChatTurn>,
  context: Context,
  callPermission: ManagedActivityResultLauncher<String, Boolean>,
  onAsk: (String) -> Unit,
  mic: MicTurn,
  mainHandler: Handler,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  nexoraPurple: Color,
  isLoading: Boolean,
  draft: MutableState<String>,
  hideDialogKeyboard: MutableState<Boolean>,
  conversationOn: MutableState<Boolean>,
  awaitingQuestionAfterWake: MutableState<Boolean>,
  status: MutableState<String>,
  decidedActionTurns: MutableState<MutableSet<String>>,
  pendingCall: MutableState<Pair<String, String>?>,
  deviceNote: MutableState<String>,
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

    // isWakeMode is fixed from mic when the lambda is built, so mic is a key and a change of mode
    // rebuilds the action.
    val micAction: () -> Unit = remember(mic, mainHandler, context, permissionLauncher) {
      {
        // Any text-to-speech playback is stopped before the recognizer sequence starts.
        tts.value?.stop()
        startMicSequence(
          context = context,
          onNeedPermission = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
          isWakeMode = mic == MicTurn.WAKE,
          mainHandler = mainHandler,
          isListening = listening,
          partialHeard = partialHeard,
          onSpeechError = { code, fromWake, awaitingSnap ->
            status.value = speechErrorToMessage(code, wakeListening = fromWake, awaitingCommandAfterWake = awaitingSnap)
          },
          recognizer = speechRecognizer,
          onHeardWake = {
            awaitingQuestionAfterWake.value = true
            status.value = WakeBannerHeard
          },
          onHeardCommand = { phrase ->
            status.value = "Speech recognized: $phrase"
            awaitingQuestionAfterWake.value = false
          }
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
