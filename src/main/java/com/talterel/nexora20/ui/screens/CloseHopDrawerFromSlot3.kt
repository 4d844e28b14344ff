package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation ends, and cancellation interrupts it.
 */
private suspend fun closeHopDrawerFromSlot3(hopDrawerState: DrawerState) {
    hopDrawerState.close()
}
