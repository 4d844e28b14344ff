package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState

/** Opens the Hop drawer. */
internal suspend fun openHopDrawer(hopDrawerState: DrawerState) {
    // Suspends until the open animation ends or the caller is cancelled.
    hopDrawerState.open()
}
