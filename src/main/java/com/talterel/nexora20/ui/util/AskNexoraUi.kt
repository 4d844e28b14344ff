package com.talterel.nexora20.ui.util

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** Shared state of the floating "Ask Nexora" bubble. */
object AskNexoraUi {
    val open: MutableState<Boolean> = mutableStateOf(false)
    /** Whether to return to the viewed document after the assistant is done. */
    val returnAfterDoc: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Incremented on each nudge so observers see a new value every time, even for repeated nudges.
     */
    val pulse: MutableIntState = mutableIntStateOf(0)

    fun nudge() {
        pulse.intValue += 1
    }
}
