package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Counts elapsed seconds until the coroutine is cancelled. */
internal suspend fun CoroutineScope.runHopWipeCountdown(secs: MutableState<Int>) {
    // Never returns normally. It stops only when delay throws on cancellation.
    while (true) {
        delay(1000)
        secs.value = secs.value + 1
    }
}
