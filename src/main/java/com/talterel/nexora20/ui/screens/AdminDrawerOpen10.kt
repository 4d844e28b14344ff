package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class AdminDrawerOpen10(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes opening; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
