package com.talterel.nexora20.ui.update

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles an update request: clears the dismissed version, then runs the update check again.
 */
internal class AppUpdateCollector(
    private val dismissedCode: MutableState<Int>,
    private val tokenProvider: () -> String,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val ui: MutableState<UpdateUi>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Cleared before the check, which receives dismissedCode, so an earlier dismissal doesn't
        // carry into this requested check.
        dismissedCode.value = 0
        checkForUpdate(tokenProvider, scope, { checking.value }, { checking.value = it }, { ui.value }, { ui.value = it }, { dismissedCode.value }, { dismissedCode.value = it })
    }
}
