package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes closing, so call from a coroutine.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
