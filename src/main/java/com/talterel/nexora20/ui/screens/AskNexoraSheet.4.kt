package com.talterel.nexora20.ui.screens

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.data.model.AskNexoraTurn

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
