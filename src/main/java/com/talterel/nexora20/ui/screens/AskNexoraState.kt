package com.talterel.nexora20.ui.screens

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Plain readers and writers of the Ask Nexora sheet's mic, speech and held-turn state.

internal fun setListening(listening: MutableState<Boolean>, value: Boolean) { listening.value = value }

internal fun isListening(listening: State<Boolean>): Boolean = listening.value

internal fun setStatus(status: MutableState<String>, value: String) { status.value = value }

internal fun setPartialHeard(partialHeard: MutableState<String>, value: String) { partialHeard.value = value }

internal fun readHeldTurn(heldTurn: State<Long?>): Long? = heldTurn.value

internal fun writeHeldTurn(heldTurn: MutableState<Long?>, value: Long?) { heldTurn.value = value }

internal fun readTts(tts: State<TextToSpeech?>): TextToSpeech? = tts.value

internal fun setTts(tts: MutableState<TextToSpeech?>, engine: TextToSpeech?) { tts.value = engine }

internal fun setTtsReady(ttsReady: MutableState<Boolean>, value: Boolean) { ttsReady.value = value }

internal fun setAutoListenTurn(autoListenTurn: MutableState<Long?>, turnId: Long?) { autoListenTurn.value = turnId }

internal fun readHideDialogKeyboard(hideDialogKeyboard: State<(() -> Unit)?>): (() -> Unit)? = hideDialogKeyboard.value

internal fun isAwaitingQuestionAfterWake(awaitingQuestionAfterWake: State<Boolean>): Boolean = awaitingQuestionAfterWake.value

internal fun draftText(draft: State<String>): String = draft.value
