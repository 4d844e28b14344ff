package com.talterel.nexora20.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class AdminDrawerClose9a(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
