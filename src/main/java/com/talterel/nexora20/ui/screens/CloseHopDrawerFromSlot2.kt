package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer's close animation finishes or is cancelled.
 */
private suspend fun closeHopDrawerFromSlot2(hopDrawerState: DrawerState) {
    hopDrawerState.close()
}
