package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the held turn after three seconds. */
internal suspend fun clearHeldTurnAfterDelay(
    turnId: Long,
    heldTurnState: MutableState<Long?>,
) {
    // Cancelling the calling coroutine during this wait leaves the held turn untouched.
    delay(3000)
    // only clear if this turn is still the held one
    readHeldTurn(heldTurnState)?.let { if (it == turnId) writeHeldTurn(heldTurnState, null) }
}
