package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes opening, so call from a coroutine.
 */
suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
