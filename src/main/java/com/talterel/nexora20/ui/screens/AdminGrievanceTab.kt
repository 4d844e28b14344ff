package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.hop.HopFeedback
import kotlinx.coroutines.CoroutineScope

internal class AdminGrievanceTab(
    private val feedback: HopFeedback,
    private val selectedTab: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Switch to the grievances tab once when a care user asked to open it
        if (feedback.openGrievances.value && feedback.isCare.value) {
            selectedTab.value = 4
            // Clearing the flag stops later runs from switching tabs again; without care access
            // the request stays pending.
            feedback.openGrievances.value = false
        }
    }
}
